package jetbrains.jetpass.auth.module.clientcert.api

import jetbrains.jetpass.api.authority.details.User
import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.api.authority.profile.EmailContact
import jetbrains.jetpass.auth.module.clientcert.dnq.rest.client.api.ClientCertificateUserDetails

/**
 * Transient details of a certificate that no stored details match: nothing is stored yet, so there
 * is no id and no user.
 */
class ClientCertificateUserDetailsImpl : ClientCertificateUserDetails {
    override var thumbprint: String? = null
    override var commonName: String? = null
    override var email: EmailContact? = null
    override var authModule: AuthModule? = null
    /**
     * Null id: these details are not stored.
     */
    override val id: String? = null
    /**
     * False, never null, so transient details never count as disabled.
     */
    override val isDisabled: Boolean? = false
    /**
     * Always throws; check that id is null before reading the user.
     */
    override val user: User
        get() = throw IllegalStateException("Transient client certificate details have no user yet")
}
