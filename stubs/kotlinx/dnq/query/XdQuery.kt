// Stand-in for kotlinx.dnq's queries (not served): lazy sequences over the in-memory store.
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlin.reflect.KProperty1

fun interface XdQuery<out T : XdEntity> {
    fun entities(): Sequence<T>
}

/** A link set of an entity: adding and removing changes the entity. */
class XdMutableQuery<T : XdEntity>(val targets: MutableSet<Entity>) : XdQuery<T> {
    @Suppress("UNCHECKED_CAST")
    override fun entities() = targets.toList().asSequence().map { it.type.wrap(it) as T }
}

class XdQueryNode<in T>(val matches: (T) -> Boolean)

/** Gives filter clauses their comparison. */
object FilteringContext {
    infix fun <V> V.eq(value: V) = this == value
}

fun <T : XdEntity> XdQuery<T>.asSequence() = entities()

fun <T : XdEntity> XdQuery<T>.firstOrNull() = entities().firstOrNull()

val XdQuery<*>.isEmpty get() = entities().none()

/**
 * Filters the entities in memory on each evaluation; kotlinx.dnq instead turns the clause into a
 * query that the entity store runs.
 */
fun <T : XdEntity> XdQuery<T>.filter(clause: FilteringContext.(T) -> Boolean) =
        XdQuery { entities().filter { FilteringContext.clause(it) } }

fun <T : XdEntity> XdQuery<T>.query(node: XdQueryNode<T>) = XdQuery { entities().filter(node.matches) }

fun <T : XdEntity> XdQuery<T>.exclude(other: XdQuery<T>) = XdQuery { other.entities().toSet().let { excluded -> entities().filter { it !in excluded } } }

infix fun <T, V> KProperty1<T, V>.eq(value: V) = XdQueryNode<T> { get(it) == value }

infix fun <T, V> KProperty1<T, V>.ne(value: V) = XdQueryNode<T> { get(it) != value }

fun <T : XdEntity> XdMutableQuery<T>.addAll(elements: Sequence<T>) = elements.forEach { targets += it.entity }

fun <T : XdEntity> XdMutableQuery<T>.removeAll(elements: Sequence<T>) = elements.forEach { targets -= it.entity }
