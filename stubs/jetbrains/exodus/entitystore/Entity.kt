// Stand-in for the entity store's record (the store is not served): one record's properties and links, kept in memory.
package jetbrains.exodus.entitystore

import kotlinx.dnq.XdEntityType

/** A record's properties and links at one moment. */
typealias EntityState = Pair<Map<String, Any>, Map<String, Set<Entity>>>

class Entity(val type: XdEntityType<*>) {
    val props = mutableMapOf<String, Any>()
    val links = mutableMapOf<String, MutableSet<Entity>>()
    /** Names of the properties that may not repeat among the records of this type. */
    val unique = mutableSetOf<String>()

    fun link(name: String) = links.getOrPut(name) { linkedSetOf() }

    fun state(): EntityState = props.toMap() to links.mapValues { it.value.toSet() }

    fun restore(state: EntityState) {
        props.clear()
        props.putAll(state.first)
        links.clear()
        state.second.forEach { (name, targets) -> links[name] = targets.toMutableSet() }
    }
}
