/*
 * Stores the per-user record for client certificate login, keyed by the certificate thumbprint.
 * new links the record to its module and an optional e-mail contact, and find looks the record up
 * by the thumbprint of a presented certificate.
 */
package jetbrains.jetpass.auth.module.clientcert.dnq.xd

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.profile.EmailContact
import jetbrains.jetpass.auth.module.dnq.authentication.certificate.ClientCertificate
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType

import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdClientCertificateUserDetails(entity: Entity) : XdBaseUserDetails(entity) {

    /**
     * Unique, so find returns at most one match and a second record with the same thumbprint
     * cannot be saved.
     */
    var thumbprint by xdRequiredStringProp(unique = true)
    var commonName by xdStringProp()
    var disabled by xdBooleanProp()

    companion object : XdUUIDObjectNaturalEntityType<XdClientCertificateUserDetails>() {

        fun new(thumbprint: String, emailContact: EmailContact?, authModule: XdClientCertificateAuthModule): XdClientCertificateUserDetails {
            return new {
                // With no contact the e-mail is passed as unverified.
                init(authModule, emailContact, emailContact?.isVerified ?: false)

                this.thumbprint = thumbprint
            }
        }

        fun find(certificate: ClientCertificate): XdClientCertificateUserDetails? {
            // The query does not filter by module, so a thumbprint matches a record from any
            // client certificate module.
            return XdClientCertificateUserDetails.query(XdClientCertificateUserDetails::thumbprint eq certificate.thumbprint()).firstOrNull()
        }
    }
}
