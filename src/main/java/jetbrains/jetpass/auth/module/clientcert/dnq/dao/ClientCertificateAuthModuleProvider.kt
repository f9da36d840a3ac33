/*
 * Converts client-certificate auth module settings between the API type and the persisted
 * XdClientCertificateAuthModule entity, and sets up users created through that module.
 * createEntity, updateEntity and wrapEntity override the generic provider and share only the
 * stored entity. New users get a login derived from their email and a visible name taken from the
 * certificate's common name when one is present.
 */
package jetbrains.jetpass.auth.module.clientcert.dnq.dao

import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.auth.module.clientcert.dnq.rest.client.api.ClientCertificateAuthModule
import jetbrains.jetpass.auth.module.clientcert.dnq.rest.client.api.ClientCertificateUserDetails
import jetbrains.jetpass.auth.module.clientcert.dnq.xd.XdClientCertificateAuthModule
import jetbrains.jetpass.dao.dnq.api.authority.module.UserCreationAuthModuleProvider
import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdCertificate
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.removeAll
import kotlinx.dnq.util.isDefined

import org.springframework.stereotype.Component

@Component
class ClientCertificateAuthModuleProvider : UserCreationAuthModuleProvider<ClientCertificateAuthModule, XdClientCertificateAuthModule, UserDetails>() {
    override val apiType: Class<ClientCertificateAuthModule>
        get() = ClientCertificateAuthModule::class.java
    override val entityType: XdClientCertificateAuthModule.Companion
        get() = XdClientCertificateAuthModule

    override fun wrapEntity(xd: XdClientCertificateAuthModule) = JetPassClientCertificateAuthModule(xd, container)

    /**
     * Only one module may exist: if any stored module is found, the call throws with that module's
     * name instead of creating a second one.
     */
    override fun createEntity(item: ClientCertificateAuthModule) =
            XdClientCertificateAuthModule.all().firstOrNull()?.also {
                throw ClientCertificateAuthModuleException.cantCreateAlreadyExists(it.name)
            } ?: XdClientCertificateAuthModule.new(item.name)

    /**
     * A null field in the item leaves the stored value unchanged; a value is written only when the
     * property is undefined or differs.
     */
    override fun updateEntity(xd: XdClientCertificateAuthModule, item: ClientCertificateAuthModule) {
        super.updateEntity(xd, item)
        item.certHeaderName?.also {
            if (!xd.isDefined(XdClientCertificateAuthModule::certHeaderName) || it != xd.certHeaderName) {
                xd.certHeaderName = it
            }
        }
        item.emailRdn?.also {
            if (!xd.isDefined(XdClientCertificateAuthModule::emailRdn) || it != xd.emailRdn) {
                xd.emailRdn = it
            }
        }
        item.isAllowedCreateNewUsers?.also {
            if (!xd.isDefined(XdClientCertificateAuthModule::createNewUsers) || it != xd.createNewUsers) {
                xd.createNewUsers = it
            }
        }
        item.validateClientChain?.also {
            if (!xd.isDefined(XdClientCertificateAuthModule::validateClientChain) || it != xd.validateClientChain) {
                xd.validateClientChain = it
            }
        }
        // Issuers are compared by id, and issuers with a null id are dropped; for example, stored
        // {a,b} and proposed {b,c} adds c and removes a.
        item.trustedIssuers?.also { clientTrustedIssuers ->
            val proposedIds = clientTrustedIssuers.mapNotNull { apiCert -> apiCert.id }
            val currentIds = xd.trustedIssuers.asSequence().toList().map { xdCert -> xdCert.uuid }

            // add trusted certs
            (proposedIds.toSet() - currentIds.toSet()).also { certsToAdd ->
                if (certsToAdd.isNotEmpty()) {
                    // Proposed ids that match no stored XdCertificate are skipped without error.
                    xd.trustedIssuers.addAll(XdCertificate.all().asSequence().filter { xdCert -> xdCert.uuid in certsToAdd })
                }
            }

            // remove trusted certs
            (currentIds.toSet() - proposedIds.toSet()).also { certsToRemove ->
                if (certsToRemove.isNotEmpty()) {
                    xd.trustedIssuers.removeAll(XdCertificate.all().asSequence().filter { xdCert -> xdCert.uuid in certsToRemove })
                }
            }
        }
    }

    /**
     * Returns null when the details have no email, so no login can be derived.
     */
    override fun getNewUserLogin(detail: UserDetails) =
            detail.email?.email?.let { LoginUtils.getLoginFromEmail(it) }

    /**
     * The login fallback is used only when the details are not ClientCertificateUserDetails or
     * have no common name; if neither value exists, the visible name is left unchanged.
     */
    override fun setupNewUser(user: XdUser, detail: UserDetails) {
        (detail as? ClientCertificateUserDetails)?.commonName?.apply {
            user.visibleName = this
        } ?: getNewUserLogin(detail)?.also {
            user.visibleName = it
        }
    }
}
