/*
 * Stores the settings of a login module that authenticates users by client X.509 certificate:
 * which certificate field holds the e-mail, which issuer certificates are linked, and whether the
 * client chain is checked. The certificate header name is not stored on the module but read from
 * and written to one shared settings root. Login is handed to a handler built on each access from
 * this module and a DAO container taken from Spring. Saving fails in beforeFlush when chain
 * checking is on but no issuer is linked. New modules start with the default e-mail field
 * identifier.
 */
package jetbrains.jetpass.auth.module.clientcert.dnq.xd

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.auth.module.clientcert.dnq.dao.ClientCertificateAuthModuleException
import jetbrains.jetpass.auth.module.clientcert.dnq.ui.ClientCertificateAuthenticationHandler
import jetbrains.jetpass.auth.module.clientcert.dnq.ui.json.ClientCertificateAuthModuleJSON
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.dnq.authentication.CertificateCredentials
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdCertificate
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdUserCreationAuthModule

import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp

/**
 * Authentication module that logs in users who own client X.509 certificates.
 *
 * @property [trustedIssuers] Set of certificates for [XdClientCertificateAuthModule] to validate.
 * @property [validateClientChain] Determines if client certificate chain should be validated.
 * @property [emailRdn] Object identifier of the certificate field holding the e-mail address.
 * */
class XdClientCertificateAuthModule(entity: Entity) : XdUserCreationAuthModule(entity) {
    override val type: String get() = "Client Certificate authentication"

    var emailRdn by xdRequiredStringProp(trimmed = true)

    /**
     * Deleting a linked certificate removes it from this set instead of blocking the deletion.
     */
    val trustedIssuers by xdLink0_N(XdCertificate, onTargetDelete = OnDeletePolicy.CLEAR)

    var validateClientChain by xdBooleanProp()
    /**
     * Backed by shared settings, so setting it on one module changes the value every client
     * certificate module reads.
     */
    var certHeaderName: String
        get() = XdRoots.clientCertAuthSettings.certificateHeader
        set(value) { XdRoots.clientCertAuthSettings.certificateHeader = value }


    override val credentialsType: Class<CertificateCredentials> = CertificateCredentials::class.java

    /**
     * A new handler is built on every read, so callers never share one instance through this
     * property.
     */
    override val authenticationHandler: ClientCertificateAuthenticationHandler get() = ClientCertificateAuthenticationHandler(this, daoContainer)

    /**
     * Does not allow saving the module with chain validation enabled but without
     * trusted issuer certificates.
     */
    override fun beforeFlush() {
        // Inherited pre-save checks run before the issuer check below.
        super.beforeFlush()

        // Example: chain checking on with zero issuers throws; chain checking off with zero
        // issuers saves.
        if (validateClientChain && trustedIssuers.isEmpty) throw ClientCertificateAuthModuleException.trustedIssuersRequired()
    }

    /**
     * This and serialize both throw, so user details of this module cannot be passed through the
     * JSON path.
     */
    override fun deserialize(jsonUserDetails: String?): UserDetails? {
        throw UnsupportedOperationException("Deserialization of client certificate user details is not supported")
    }

    override fun serialize(userDetails: UserDetails): String? {
        throw UnsupportedOperationException("Serialization of client certificate user details is not supported")
    }

    /**
     * Only the name is copied into the descriptor; authUrl is not used.
     */
    override fun getAuthModuleDescriptor(authUrl: AuthUrl): ClientCertificateAuthModuleJSON {
        return ClientCertificateAuthModuleJSON().also { json ->
            json.name = name
        }
    }

    companion object : XdUUIDObjectNaturalEntityType<XdClientCertificateAuthModule>() {
        fun new(name: String?): XdClientCertificateAuthModule {
            return new {
                init(name)
                // emailRdn is a required property, so it is given a value at creation for the
                // module to be savable.
                emailRdn = EMAIL_RDN_DEFAULT
            }
        }
    }
}

/**
 * Default object identifier for the certificate field that holds the e-mail address.
 */
val EMAIL_RDN_DEFAULT = "1.2.840.113549.1.9.1"

/**
 * Spring bean lookup at file level, handed to each handler built by authenticationHandler.
 */
internal val daoContainer: JetPassDAOContainer by SpringUtils.bean(null, false)
