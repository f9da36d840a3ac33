// Stand-in for the host server's certificate helpers: the SHA-1 thumbprint and the JDK's PKIX chain check.
package jetbrains.jetpass.core.security.cert

import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.cert.CertPathValidator
import java.security.cert.CertificateFactory
import java.security.cert.PKIXParameters
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate

class CertificateValidationException(val code: String, message: String?, val parameters: Map<String, String>?) : Exception(message)

fun thumbprint(certificate: X509Certificate) =
        MessageDigest.getInstance("SHA-1").digest(certificate.encoded).joinToString("") { "%02x".format(it) }

fun validate(certificate: X509Certificate, issuers: List<X509Certificate>) {
    try {
        val parameters = PKIXParameters(issuers.map { TrustAnchor(it, null) }.toSet()).apply { isRevocationEnabled = false }
        val path = CertificateFactory.getInstance("X.509").generateCertPath(listOf(certificate))
        CertPathValidator.getInstance("PKIX").validate(path, parameters)
    } catch (ex: GeneralSecurityException) {
        throw CertificateValidationException("certificate-chain-invalid", ex.message,
                mapOf("subject" to certificate.subjectX500Principal.name)).apply { initCause(ex) }
    }
}
