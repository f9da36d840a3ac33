/*
 * Converts between the REST client-certificate user details item and its stored entity, and hides
 * that entity type from callers by requested API version. createEntity builds a new entity from an
 * item, updateEntity patches an existing one, and wrapEntity exposes it through the DAO container.
 * resolveUserDetails finds an existing record by auth module id and thumbprint inside a
 * transaction. The two version methods exclude these details unless the client-certificate API
 * version was requested.
 */
package jetbrains.jetpass.auth.module.clientcert.dnq.dao

import jetbrains.jetpass.api.APIVersion
import jetbrains.jetpass.auth.module.clientcert.dnq.rest.client.api.ClientCertificateAuthModule
import jetbrains.jetpass.auth.module.clientcert.dnq.rest.client.api.ClientCertificateUserDetails
import jetbrains.jetpass.auth.module.clientcert.dnq.xd.XdClientCertificateAuthModule
import jetbrains.jetpass.auth.module.clientcert.dnq.xd.XdClientCertificateUserDetails
import jetbrains.jetpass.core.lang.getStrippedName
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.authority.details.UserDetailsSerializer
import jetbrains.jetpass.dao.dnq.api.isApiRequested
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.util.isDefined
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
class ClientCertificateUserDetailsSerializer : UserDetailsSerializer<ClientCertificateUserDetails, XdClientCertificateUserDetails> {

    /**
     * Injected by Spring; wrapEntity reads it, so calling wrapEntity before injection fails
     * because the property is lateinit.
     */
    @Autowired
    @Qualifier("daoContainer")
    lateinit var daoContainer: JetPassDAOContainer

    override val entityType = XdClientCertificateUserDetails

    override val apiType = ClientCertificateUserDetails::class

    override fun createEntity(item: ClientCertificateUserDetails, setting: XdAuthModule?): XdClientCertificateUserDetails {
        // A thumbprint is required for creation; null raises EmptyFieldException naming the item
        // type and the field.
        val thumbprint = item.thumbprint ?: throw EmptyFieldException(ClientCertificateUserDetails::class.simpleName,
                getStrippedName(ClientCertificateUserDetails::thumbprint))
        // A null setting or any other module type is reported as a missing auth provider.
        val authProvider = setting as? XdClientCertificateAuthModule ?: throw ItemNotFoundException("Auth provider is not found")

        return XdClientCertificateUserDetails.new(thumbprint, item.email, authProvider)
    }

    override fun updateEntity(xd: XdClientCertificateUserDetails, item: ClientCertificateUserDetails) {
        // Only write a field when a value is given and it is unset or differs from the stored one
        val thumbprint = item.thumbprint
        // The thumbprint is written when the entity has no stored value yet as well as when it
        // differs, so a first value is never skipped by the comparison.
        if (thumbprint != null && (!xd.isDefined(XdClientCertificateUserDetails::class.java, XdClientCertificateUserDetails::thumbprint) || thumbprint != xd.thumbprint)) {
            xd.thumbprint = thumbprint
        }
        // A null flag leaves the stored value alone; for example, true over stored false writes
        // true, while null writes nothing.
        val disabled = item.isDisabled
        if (disabled != null && (!xd.isDefined(XdClientCertificateUserDetails::class.java, XdClientCertificateUserDetails::disabled) || disabled != xd.disabled)) {
            xd.disabled = disabled
        }
        // A null email keeps the existing contact; otherwise the contact is created or updated
        // with the given verified state.
        item.email?.let {
            xd.createOrUpdateEmailContact(it.email, it.isVerified)
        }
    }

    override fun wrapEntity(xd: XdClientCertificateUserDetails) = JetPassClientCertificateUserDetails(xd, daoContainer)

    override fun resolveUserDetails(item: ClientCertificateUserDetails): ClientCertificateUserDetails? = legacyTransactional {
        // A missing module reference or an unknown module id throws instead of returning null.
        val authModule = item.authModule?.id?.let { moduleId ->
            XdClientCertificateAuthModule.filter { it.uuid eq moduleId }.firstOrNull() ?: throw ItemNotFoundException(ClientCertificateAuthModule::class.simpleName, moduleId)
        } ?: throw ItemNotFoundException("Auth provider is not found")

        // A null or blank thumbprint yields null; otherwise the first entity matching both module
        // and thumbprint is returned as an item, or null.
        item.thumbprint?.takeIf { it.isNotBlank() }?.let { thumbprint ->
            XdClientCertificateUserDetails.filter { (it.authSetting eq authModule).and(it.thumbprint eq thumbprint) }.firstOrNull()?.toItem()
        }
    }

    override fun filterAPIVersionCompatibleUserDetails(source: XdQuery<out XdBaseUserDetails>): XdQuery<XdBaseUserDetails> {
        return if (isApiRequested(APIVersion.CLIENT_CERTIFICATE_USER_DETAILS)) {
            // The requested version shows every entry, so the source passes through unchanged by
            // cast.
            source as XdQuery<XdBaseUserDetails>
        } else {
            source.exclude(XdClientCertificateUserDetails.all())
        }
    }

    override fun isAPIVersionCompatibleUserDetails(userDetails: XdBaseUserDetails): Boolean {
        // The result depends on the requested version alone, not on the given details.
        return isApiRequested(APIVersion.CLIENT_CERTIFICATE_USER_DETAILS)
    }
}
