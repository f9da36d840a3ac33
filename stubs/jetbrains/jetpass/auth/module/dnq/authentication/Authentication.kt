// Stand-in for the host server's authentication types.
package jetbrains.jetpass.auth.module.dnq.authentication

import jetbrains.jetpass.auth.module.dnq.authentication.certificate.ClientCertificate

interface AuthenticationHandler<R, C> {
    fun authenticate(credentials: C): R
}

open class AuthenticationException(val code: String, message: String, val params: Map<String, String>?) : RuntimeException(message)

class CertificateCredentials(val certificate: ClientCertificate)

/** Where the login page sends the user; the client-certificate module does not read it. */
class AuthUrl
