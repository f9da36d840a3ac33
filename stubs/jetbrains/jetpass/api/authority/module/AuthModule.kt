// Stand-in for the host server's auth-module API.
package jetbrains.jetpass.api.authority.module

interface AuthModule {
    val id: String?
    val name: String?
    val isDisabled: Boolean?
}

interface UserCreationAuthModule : AuthModule {
    val isAllowedCreateNewUsers: Boolean?
}
