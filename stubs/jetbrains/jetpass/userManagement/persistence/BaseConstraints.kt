// Stand-in for the host server's base of entity constraints: listeners added to and removed from the store.
package jetbrains.jetpass.userManagement.persistence

import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.listener.XdEntityListener

open class BaseConstraints(private val eventsMultiplexerProxy: EventsMultiplexerProxy) {
    fun <T : XdEntity> subscribe(type: XdEntityType<T>, listener: XdEntityListener<T>) = eventsMultiplexerProxy.addListener(type, listener)

    fun <T : XdEntity> unsubscribe(type: XdEntityType<T>, listener: XdEntityListener<T>) = eventsMultiplexerProxy.removeListener(type, listener)
}
