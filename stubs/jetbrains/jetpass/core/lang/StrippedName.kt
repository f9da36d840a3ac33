// Stand-in for the host server's naming helper: a getter's name as its field's name.
package jetbrains.jetpass.core.lang

import kotlin.reflect.KCallable

fun getStrippedName(callable: KCallable<*>) = callable.name.removePrefix("get").replaceFirstChar { it.lowercaseChar() }
