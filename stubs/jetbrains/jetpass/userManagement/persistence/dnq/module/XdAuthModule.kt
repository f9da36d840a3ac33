// Stand-in for the host server's auth-module entities, on the kotlinx.dnq stand-in.
package jetbrains.jetpass.userManagement.persistence.dnq.module

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationHandler
import jetbrains.jetpass.auth.module.dnq.ui.json.AuthModuleJSON
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdRequiredStringProp

abstract class XdAuthModule(entity: Entity) : XdUUIDObject(entity) {
    var name by xdRequiredStringProp()
    var disabled by xdBooleanProp()
    abstract val type: String
    abstract val credentialsType: Class<*>
    abstract val authenticationHandler: AuthenticationHandler<*, *>

    fun init(name: String?) {
        name?.let { this.name = it }
    }

    abstract fun deserialize(jsonUserDetails: String?): UserDetails?
    abstract fun serialize(userDetails: UserDetails): String?
    abstract fun getAuthModuleDescriptor(authUrl: AuthUrl): AuthModuleJSON

    companion object : XdNaturalEntityType<XdAuthModule>()
}

abstract class XdUserCreationAuthModule(entity: Entity) : XdAuthModule(entity) {
    var createNewUsers by xdBooleanProp()
}
