// Stand-in for the host server's e-mail contact API.
package jetbrains.jetpass.api.authority.profile

interface EmailContact {
    val email: String?
    val isVerified: Boolean
}
