/*
 * Exposes a stored client certificate auth module through the ClientCertificateAuthModule
 * interface by reading each setting from the xd entity inside a transaction block. The getters
 * compute their values on every access and keep no copies, so each read reflects the entity's
 * current state. Trusted issuers are filtered and then converted into API certificates through the
 * container's certificate DAO.
 */
package jetbrains.jetpass.auth.module.clientcert.dnq.dao

import jetbrains.jetpass.api.ssl.Certificate
import jetbrains.jetpass.auth.module.clientcert.dnq.rest.client.api.ClientCertificateAuthModule
import jetbrains.jetpass.auth.module.clientcert.dnq.xd.XdClientCertificateAuthModule
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.authority.module.JetPassUserCreationAuthModule
import jetbrains.jetpass.dao.dnq.api.toSequence
import jetbrains.jetpass.userManagement.persistence.dnq.XdCertificate
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query

class JetPassClientCertificateAuthModule(
        xd: XdClientCertificateAuthModule,
        container: JetPassDAOContainer
) : JetPassUserCreationAuthModule<XdClientCertificateAuthModule>(xd, container), ClientCertificateAuthModule {
    /**
     * This is the name of the request header that carries the client certificate, and the REST
     * plugin's test action reads it from here.
     */
    override val certHeaderName: String
        get() = transaction { xd.certHeaderName }
    override val emailRdn: String
        get() = transaction { xd.emailRdn }
    /**
     * The filtering and the conversion through the container's certificate DAO both happen inside
     * the same transaction block.
     */
    override val trustedIssuers: Iterable<Certificate>
        get() = transaction {
            // only issuers that are not disabled are trusted
            xd.trustedIssuers.query(XdCertificate::disabled ne true).toSequence(container.jetPassCertificateDAO)
        }
    override val validateClientChain: Boolean
        get() = transaction { xd.validateClientChain }

}
