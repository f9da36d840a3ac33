// Stand-in for the host server's stored-certificate API.
package jetbrains.jetpass.api.ssl

interface Certificate {
    val id: String?
}
