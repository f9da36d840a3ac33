// Stand-in for the host server's user-details API.
package jetbrains.jetpass.api.authority.details

import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.api.authority.profile.EmailContact

interface User {
    val login: String
}

interface UserDetails {
    val id: String?
    val email: EmailContact?
    val authModule: AuthModule?
    val user: User
}
