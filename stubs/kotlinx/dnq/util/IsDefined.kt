// Stand-in for kotlinx.dnq's isDefined (not served): whether the entity stores a value for the property.
package kotlinx.dnq.util

import kotlinx.dnq.XdEntity
import kotlin.reflect.KProperty1

fun <R : XdEntity> R.isDefined(property: KProperty1<R, *>) = property.name in entity.props

@Suppress("UNUSED_PARAMETER")
fun <R : XdEntity> R.isDefined(entityClass: Class<R>, property: KProperty1<R, *>) = isDefined(property)
