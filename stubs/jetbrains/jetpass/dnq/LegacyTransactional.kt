// Stand-in for the host server's transaction helper: runs the block in a transaction of the in-memory store.
package jetbrains.jetpass.dnq

import kotlinx.dnq.transactional

fun <R> legacyTransactional(block: () -> R): R = transactional(block)
