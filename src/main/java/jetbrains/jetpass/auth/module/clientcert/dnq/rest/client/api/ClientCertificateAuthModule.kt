package jetbrains.jetpass.auth.module.clientcert.dnq.rest.client.api

import jetbrains.jetpass.api.authority.module.UserCreationAuthModule
import jetbrains.jetpass.api.ssl.Certificate

/**
 * The client-certificate auth module as the REST API sees it. In an update, a null value keeps the
 * stored one.
 */
interface ClientCertificateAuthModule : UserCreationAuthModule {
    /**
     * Turning on validateClientChain with no trusted issuers is refused with
     * TRUSTED_ISSUERS_REQUIRED.
     */
    val certHeaderName: String?
    val emailRdn: String?
    val trustedIssuers: Iterable<Certificate>?
    val validateClientChain: Boolean?
}
