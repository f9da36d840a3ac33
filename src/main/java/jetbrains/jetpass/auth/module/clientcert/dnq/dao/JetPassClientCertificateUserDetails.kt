/*
 * Adapts a stored client certificate user-details entity to the ClientCertificateUserDetails
 * interface. Each getter reads the thumbprint, common name or disabled flag from the xd entity
 * inside a transaction block on every access.
 */
package jetbrains.jetpass.auth.module.clientcert.dnq.dao

import jetbrains.jetpass.auth.module.clientcert.dnq.rest.client.api.ClientCertificateUserDetails
import jetbrains.jetpass.auth.module.clientcert.dnq.xd.XdClientCertificateUserDetails
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.authority.details.JetPassBaseUserDetails

class JetPassClientCertificateUserDetails(
        xd: XdClientCertificateUserDetails,
        container: JetPassDAOContainer
) : JetPassBaseUserDetails<XdClientCertificateUserDetails>(xd, container), ClientCertificateUserDetails {
    override val thumbprint: String
        get() = transaction { xd.thumbprint }
    /**
     * This value is nullable, so callers must handle details that have no common name.
     */
    override val commonName: String?
        get() = transaction { xd.commonName }
    /**
     * The interface's isDisabled property maps onto the entity's disabled field.
     */
    override val isDisabled: Boolean
        get() = transaction { xd.disabled }
}
