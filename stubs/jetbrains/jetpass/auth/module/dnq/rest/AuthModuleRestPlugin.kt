// Stand-in for the host server's REST plug-in base of an auth module.
package jetbrains.jetpass.auth.module.dnq.rest

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.core.Response

abstract class AuthModuleRestPlugin<A> {
    abstract fun test(authModule: A, request: HttpServletRequest): Response
}
