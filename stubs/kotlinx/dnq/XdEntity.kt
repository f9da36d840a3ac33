// Stand-in for the kotlinx.dnq entity layer (not served): entities, their types, property delegates and
// transactions over a small in-memory store.
package kotlinx.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityState
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class XdEntity(val entity: Entity) {
    open fun beforeFlush() {}

    override fun equals(other: Any?) = other is XdEntity && other.entity === entity
    override fun hashCode() = entity.hashCode()
}

@Suppress("UNCHECKED_CAST")
abstract class XdEntityType<T : XdEntity> : XdQuery<T> {
    val entityClass = javaClass.enclosingClass as Class<T>

    fun wrap(entity: Entity): T = entityClass.getConstructor(Entity::class.java).newInstance(entity)

    /** Every stored entity of this type and of its subtypes. */
    override fun entities() = XdStore.entities.toList().asSequence()
            .filter { entityClass.isAssignableFrom(it.type.entityClass) }
            .map { it.type.wrap(it) as T }

    fun all(): XdQuery<T> = this

    /**
     * Adds the entity to the store at once, whether or not a transaction is running; kotlinx.dnq
     * creates entities only inside an active transaction.
     */
    open fun new(init: T.() -> Unit = {}): T {
        val entity = Entity(this)
        XdStore.entities += entity
        return wrap(entity).apply(init)
    }
}

abstract class XdNaturalEntityType<T : XdEntity> : XdEntityType<T>()

private class XdProp<T>(val unique: Boolean = false, val write: (T) -> T = { it }, val unset: (String) -> T) : ReadWriteProperty<XdEntity, T> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: XdEntity, property: KProperty<*>) = thisRef.entity.props[property.name] as T? ?: unset(property.name)

    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: T) {
        val props = thisRef.entity.props
        if (value == null) props.remove(property.name) else props[property.name] = write(value)!!
        if (unique) thisRef.entity.unique += property.name
    }
}

/**
 * An unset value throws only when read; kotlinx.dnq also rejects an empty required property at
 * flush, a check this store never makes.
 */
fun xdRequiredStringProp(unique: Boolean = false, trimmed: Boolean = false): ReadWriteProperty<XdEntity, String> =
        XdProp(unique, { if (trimmed) it.trim() else it }) { throw IllegalStateException("Required property $it is not set") }

fun xdStringProp(): ReadWriteProperty<XdEntity, String?> = XdProp { null }

fun xdBooleanProp(): ReadWriteProperty<XdEntity, Boolean> = XdProp { false }

/**
 * onTargetDelete is ignored and this store deletes nothing; in kotlinx.dnq, CLEAR drops the link
 * when its target is deleted.
 */
@Suppress("UNUSED_PARAMETER")
fun <T : XdEntity> xdLink0_N(type: XdEntityType<T>, onTargetDelete: OnDeletePolicy = OnDeletePolicy.CLEAR) =
        ReadOnlyProperty<XdEntity, XdMutableQuery<T>> { thisRef, property -> XdMutableQuery(thisRef.entity.link(property.name)) }

@Suppress("UNUSED_PARAMETER")
fun <T : XdEntity> xdLink0_1(type: XdEntityType<T>) = object : ReadWriteProperty<XdEntity, T?> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: XdEntity, property: KProperty<*>) =
            (thisRef.entity.props[property.name] as Entity?)?.let { it.type.wrap(it) as T }

    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: T?) {
        if (value == null) thisRef.entity.props.remove(property.name) else thisRef.entity.props[property.name] = value.entity
    }
}

/** The in-memory store: its entities, the listeners of each type, and whether a transaction runs. */
object XdStore {
    val entities = mutableListOf<Entity>()
    val listeners = mutableListOf<Pair<XdEntityType<*>, XdEntityListener<*>>>()
    private var inTransaction = false

    fun clear() = entities.clear()

    /** Runs [block] in a transaction (a nested call joins the running one); any throw rolls it all back. */
    fun <R> transactional(block: () -> R): R {
        if (inTransaction) return block()
        val before = entities.associateWith { it.state() }
        inTransaction = true
        try {
            return block().also { flush(before) }
        } catch (e: Throwable) {
            entities.clear()
            entities.addAll(before.keys)
            before.forEach { (entity, state) -> entity.restore(state) }
            throw e
        } finally {
            inTransaction = false
        }
    }

    /** Until nothing changes any more: each added or changed entity goes through its listeners, beforeFlush() and the unique check. */
    @Suppress("UNCHECKED_CAST")
    private fun flush(before: Map<Entity, EntityState>) {
        val flushed = HashMap(before)
        while (true) {
            val dirty = entities.filter { flushed[it] != it.state() }
            if (dirty.isEmpty()) return
            for (entity in dirty) {
                val current = entity.type.wrap(entity)
                val old = before[entity]?.let { state -> entity.type.wrap(Entity(entity.type).apply { restore(state) }) }
                listeners.filter { it.first.entityClass.isAssignableFrom(entity.type.entityClass) }.forEach {
                    val listener = it.second as XdEntityListener<XdEntity>
                    if (old == null) listener.addedSyncBeforeConstraints(current) else listener.updatedSyncBeforeConstraints(old, current)
                }
                current.beforeFlush()
                entity.unique.forEach { name ->
                    if (entities.any { it !== entity && it.type == entity.type && it.props[name] == entity.props[name] }) {
                        // A duplicate throws IllegalStateException; kotlinx.dnq reports a broken
                        // unique constraint at flush as a ConstraintsValidationException.
                        throw IllegalStateException("${entity.type.entityClass.simpleName}.$name must be unique: ${entity.props[name]}")
                    }
                }
                flushed[entity] = entity.state()
            }
        }
    }
}

fun <R> transactional(block: () -> R): R = XdStore.transactional(block)
