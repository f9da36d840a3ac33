/*
 * Authenticates a user by client certificate. The certificate is first checked against the
 * module's trusted issuers, then its thumbprint is looked up among stored details for this module.
 * A stored match is returned unless it is disabled. Otherwise new details are built from the
 * subject DN, and an email is required. Failures are raised as
 * ClientCertificateAuthenticationException.
 */
package jetbrains.jetpass.auth.module.clientcert.dnq.ui

import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.auth.module.clientcert.api.ClientCertificateUserDetailsImpl
import jetbrains.jetpass.auth.module.clientcert.dnq.rest.client.api.ClientCertificateUserDetails
import jetbrains.jetpass.auth.module.clientcert.dnq.xd.XdClientCertificateAuthModule
import jetbrains.jetpass.auth.module.clientcert.dnq.xd.XdClientCertificateUserDetails
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationHandler
import jetbrains.jetpass.auth.module.dnq.authentication.CertificateCredentials
import jetbrains.jetpass.auth.module.dnq.authentication.certificate.ClientCertificate
import jetbrains.jetpass.auth.module.dnq.authentication.certificate.X509ClientCertificate
import jetbrains.jetpass.core.security.cert.CertificateValidationException
import jetbrains.jetpass.core.security.cert.validate
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.pojo.api.authority.profile.EmailContactImpl
import jetbrains.jetpass.userManagement.persistence.dnq.XdCertificate

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query

import mu.KLogging

class ClientCertificateAuthenticationHandler(val settings: XdClientCertificateAuthModule,
                                             val daoContainer: JetPassDAOContainer)
    : AuthenticationHandler<UserDetails?, CertificateCredentials> {

    override fun authenticate(credentials: CertificateCredentials): UserDetails? {
        logger.info { "Authentication of $credentials" }

        val certificate = credentials.certificate
        // Runs before the lookup, so a known thumbprint still has to pass chain validation when
        // that is turned on.
        validateCertificate(certificate)

        val thumbprint = certificate.thumbprint()

        val found = searchByThumbprint(thumbprint)
        if (found != null) {
            // Compared with true because the flag is nullable, so null counts as enabled.
            if (found.isDisabled == true) {
                throw ClientCertificateAuthenticationException.detailsDisabled(found.user.login)
            }

            return found
        }

        // otherwise - return transient
        val userDetails = ClientCertificateUserDetailsImpl().apply {
            this.thumbprint = certificate.thumbprint()
            commonName = extractCommonName(certificate)
            email = EmailContactImpl().apply {
                email = extractEmailRequired(certificate) // we throw if no email
                verified = true
            }
            authModule = daoContainer.authModuleDAO.wrapEntity(settings)
        }
        return userDetails
    }

    private fun searchByThumbprint(thumbprint: String): ClientCertificateUserDetails? {
        // Scoped to this module's settings, so a thumbprint stored under another module does not
        // match; if several match, the first is used.
        val xdUserDetails = XdClientCertificateUserDetails.filter {
            (it.authSetting eq settings) and (it.thumbprint eq thumbprint)
        }.firstOrNull()

        return if (xdUserDetails != null) {
            daoContainer.userDetailsDAO.wrapEntity(xdUserDetails) as ClientCertificateUserDetails
        } else {
            null
        }
    }

    /**
     * The RDN name comes from module settings, and a missing value aborts authentication.
     */
    private fun extractEmailRequired(certificate: ClientCertificate): String =
            certificate.extractSubjectDnRdn(settings.emailRdn)
                    ?: throw ClientCertificateAuthenticationException.emailMissing()

    /**
     * Null when the subject DN has no CN, which commonName accepts.
     */
    private fun extractCommonName(certificate: ClientCertificate): String? =
            certificate.extractSubjectDnRdn("CN")

    private fun validateCertificate(certificate: ClientCertificate) {
        // Certificates that are not X509ClientCertificate pass without checks, and so does every
        // certificate when chain validation is off.
        if (settings.validateClientChain && certificate is X509ClientCertificate) {
            val x509Cert = certificate.certificate
            try {
                // Disabled trusted issuers are dropped, while an issuer whose disabled flag is
                // null is kept.
                val issuers = settings.trustedIssuers.query(
                        XdCertificate::disabled ne true
                ).asSequence().map { it.javaCertificate }.toList()
                validate(x509Cert, issuers)
            } catch (ex: CertificateValidationException) {
                // Rewrapped so callers see a single exception type for every certificate failure.
                throw ClientCertificateAuthenticationException.certificateInvalid(ex)
            }
        }
    }

    companion object : KLogging()
}
