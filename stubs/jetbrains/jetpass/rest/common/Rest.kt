// Stand-in for the host server's REST helpers.
package jetbrains.jetpass.rest.common

import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.rest.dto.ErrorJSON
import java.net.URLDecoder
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.core.Response

/** Reads the PEM certificate that a reverse proxy forwards, URL-encoded, in the header [name]. */
fun deserializeCertificateHeader(request: HttpServletRequest, name: String?): X509Certificate {
    val header = name?.let { request.getHeader(it) }
            ?: throw DataAccessException("certificate-header-missing", "The request has no $name header")
    return CertificateFactory.getInstance("X.509")
            .generateCertificate(URLDecoder.decode(header, Charsets.UTF_8).byteInputStream()) as X509Certificate
}

fun DataAccessException.toJSON() = ErrorJSON(code, message)

fun Exception.toJSON(status: Response.Status) = ErrorJSON(status.reasonPhrase, message)
