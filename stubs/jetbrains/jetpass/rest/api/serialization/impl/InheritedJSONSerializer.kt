// Stand-in for the host server's REST serializer: fills a new JSON bean from an API object through the selected setters.
package jetbrains.jetpass.rest.api.serialization.impl

import kotlin.reflect.KFunction

class InheritedJSONSerializer<A : Any, J : Any>(private val apiClass: Class<A>, private val jsonClass: Class<J>) {
    private val selected = mutableListOf<String>()

    fun selectByDefault(setter: KFunction<*>) {
        selected += setter.name
    }

    fun serialize(item: A): J = jsonClass.getConstructor().newInstance().also { json ->
        selected.forEach { setter ->
            val field = setter.removePrefix("set")
            val getter = apiClass.methods.first { it.parameterCount == 0 && (it.name == "get$field" || it.name == "is$field") }
            jsonClass.methods.first { it.name == setter && it.parameterCount == 1 }.invoke(json, getter.invoke(item))
        }
    }
}
