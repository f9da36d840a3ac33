/*
 * Implements the test action for client certificate auth modules. It reads a certificate from the
 * request header that the module names, then answers with a JSON summary of the subject, issuer,
 * validity window and thumbprint. The class is registered as a Spring component.
 */
package jetbrains.jetpass.auth.module.clientcert.dnq.rest

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.core.Response
import jetbrains.jetpass.auth.module.clientcert.dnq.rest.client.api.ClientCertificateAuthModule
import jetbrains.jetpass.auth.module.dnq.rest.AuthModuleRestPlugin
import jetbrains.jetpass.core.security.cert.thumbprint
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.rest.common.deserializeCertificateHeader
import jetbrains.jetpass.rest.common.toJSON
import jetbrains.jetpass.rest.dto.ErrorJSON
import org.springframework.stereotype.Component

@Component
class ClientCertificateAuthModuleRestPlugin : AuthModuleRestPlugin<ClientCertificateAuthModule>() {
    override fun test(authModule: ClientCertificateAuthModule, request: HttpServletRequest): Response {
        val headerName = authModule.certHeaderName
        // Any exception from parsing the header ends the test early with a 400 response and no
        // certificate summary.
        val certificate = try {
            deserializeCertificateHeader(request, headerName)
        } catch (ex: Exception) {
            val status = Response.Status.BAD_REQUEST
            // A DataAccessException uses its own JSON conversion, and every other exception is
            // converted with the BAD_REQUEST status.
            val error: ErrorJSON = (ex as? DataAccessException)?.toJSON() ?: ex.toJSON(status)
            return Response.status(status).entity(error).build()
        }
        return Response.ok(ClientCertificateTestResultJSON(
                certificate.subjectDN.name,
                certificate.issuerDN.name,
                certificate.notBefore.time,
                certificate.notAfter.time,
                thumbprint(certificate)
        )).build()
    }
}
