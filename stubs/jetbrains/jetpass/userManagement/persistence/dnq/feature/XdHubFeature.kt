// Stand-in for the host server's feature switch entity, on the kotlinx.dnq stand-in.
package jetbrains.jetpass.userManagement.persistence.dnq.feature

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdRequiredStringProp

class XdHubFeature(entity: Entity) : XdEntity(entity) {
    var key by xdRequiredStringProp(unique = true)
    var enabled by xdBooleanProp()

    companion object : XdNaturalEntityType<XdHubFeature>() {
        fun find(key: String) = filter { it.key eq key }.firstOrNull()
    }
}
