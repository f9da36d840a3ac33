package jetbrains.jetpass.auth.module.clientcert.dnq.rest.client.api

import jetbrains.jetpass.api.authority.details.UserDetails

/**
 * A user's client-certificate details as the REST API sees them. In an update, a null value keeps
 * the stored one.
 */
interface ClientCertificateUserDetails : UserDetails {
    /**
     * Required on create; a null value in an update keeps the stored thumbprint.
     */
    val thumbprint: String?
    val commonName: String?
    val isDisabled: Boolean?
}
