// Stand-in for the host server's login-page descriptor of an auth module.
package jetbrains.jetpass.auth.module.dnq.ui.json

open class AuthModuleJSON {
    var name: String? = null
}
