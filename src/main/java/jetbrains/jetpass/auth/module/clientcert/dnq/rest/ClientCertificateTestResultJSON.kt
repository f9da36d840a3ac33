/*
 * Holds a certificate's subject, issuer, validity bounds and SHA-1 thumbprint; Jackson reads and
 * writes a "type" name property, falling back to this class.
 */
package jetbrains.jetpass.auth.module.clientcert.dnq.rest

import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type",
        defaultImpl = ClientCertificateTestResultJSON::class
)
data class ClientCertificateTestResultJSON(
        val subject: String,
        val issuer: String,
        val notBefore: Long,
        val notAfter: Long,
        val sha1: String
)
