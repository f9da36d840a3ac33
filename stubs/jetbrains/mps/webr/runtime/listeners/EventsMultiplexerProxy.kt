// Stand-in for the host server's event multiplexer (a bean the host registers): adds listeners to and removes them
// from the in-memory store.
package jetbrains.mps.webr.runtime.listeners

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdStore
import kotlinx.dnq.listener.XdEntityListener

class EventsMultiplexerProxy {
    fun <T : XdEntity> addListener(type: XdEntityType<T>, listener: XdEntityListener<T>) {
        XdStore.listeners += type to listener
    }

    fun <T : XdEntity> removeListener(type: XdEntityType<T>, listener: XdEntityListener<T>) {
        XdStore.listeners -= type to listener
    }
}
