// Stand-in for the host server's Spring helper: finds beans in the running context, which the host sets.
package jetbrains.jetpass.spring

import org.springframework.context.ApplicationContext
import kotlin.properties.ReadOnlyProperty

object SpringUtils {
    var context: ApplicationContext? = null

    /** Looks the bean up on each read, so a missing bean fails only where it is read, [required] or not. */
    @Suppress("UNUSED_PARAMETER")
    inline fun <reified T : Any> bean(name: String?, required: Boolean) = ReadOnlyProperty<Any?, T> { _, _ ->
        val context = checkNotNull(context) { "No Spring context is running" }
        if (name == null) context.getBean(T::class.java) else context.getBean(name, T::class.java)
    }
}
