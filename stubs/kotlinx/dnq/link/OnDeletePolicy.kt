// Stand-in for kotlinx.dnq's delete policies (not served); the in-memory store deletes nothing, so it only names them.
package kotlinx.dnq.link

/**
 * Only CLEAR is named here, unlike kotlinx.dnq, which also offers other policies such as CASCADE
 * and FAIL.
 */
enum class OnDeletePolicy { CLEAR }
