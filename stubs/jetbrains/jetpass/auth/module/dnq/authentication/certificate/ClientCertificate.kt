// Stand-in for the host server's client-certificate types.
package jetbrains.jetpass.auth.module.dnq.authentication.certificate

import jetbrains.jetpass.core.security.cert.thumbprint
import java.security.cert.X509Certificate
import javax.naming.ldap.LdapName
import javax.security.auth.x500.X500Principal

interface ClientCertificate {
    fun thumbprint(): String

    /** The subject's value for [rdn], a keyword such as CN or an OID. */
    fun extractSubjectDnRdn(rdn: String): String?
}

class X509ClientCertificate(val certificate: X509Certificate) : ClientCertificate {
    override fun thumbprint() = thumbprint(certificate)

    override fun extractSubjectDnRdn(rdn: String): String? {
        // Java writes an OID it has no keyword for as #-hex DER; naming it makes Java write the value as text.
        val oid = rdn.first().isDigit()
        val name = certificate.subjectX500Principal.getName(X500Principal.RFC2253, if (oid) mapOf(rdn to OID_KEYWORD) else emptyMap())
        val type = if (oid) OID_KEYWORD else rdn
        return LdapName(name).rdns.lastOrNull { it.type.equals(type, ignoreCase = true) }?.value?.toString()
    }

    private companion object {
        const val OID_KEYWORD = "REQUESTED"
    }
}
