// Stand-in for kotlinx.dnq's entity listener (not served): the in-memory store calls it at the flush.
package kotlinx.dnq.listener

import kotlinx.dnq.XdEntity

/**
 * This stub has only the two before-constraint callbacks, unlike kotlinx.dnq's listener, which
 * also has removed and after-constraint callbacks.
 */
interface XdEntityListener<T : XdEntity> {
    fun addedSyncBeforeConstraints(added: T) {}
    fun updatedSyncBeforeConstraints(old: T, current: T) {}
}
