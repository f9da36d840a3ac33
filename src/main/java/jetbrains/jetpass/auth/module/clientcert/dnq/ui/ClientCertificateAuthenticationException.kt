/*
 * Builds the authentication failures for client certificate login, each with a fixed code, a
 * readable message and optional parameters handed to AuthenticationException. Callers cannot build
 * it directly and must pick one of the three factories, which sets the code for each kind of
 * failure.
 */
package jetbrains.jetpass.auth.module.clientcert.dnq.ui

import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException
import jetbrains.jetpass.core.security.cert.CertificateValidationException

/**
 * Private so every instance comes from a factory below; params default to null when a failure has
 * none.
 */
class ClientCertificateAuthenticationException private constructor(code: String,
                                                                   message: String,
                                                                   params: Map<String, String>? = null
) : AuthenticationException(code, message, params) {

    companion object {
        const val EMAIL_MISSING_CODE = "hub-auth-cert-email-missing"
        const val DETAILS_DISABLED_CODE = "hub-auth-cert-details-disabled"

        fun emailMissing() = ClientCertificateAuthenticationException(
                code = EMAIL_MISSING_CODE,
                message = "The subject DN in the client certificate does not contain an email address"
        )

        fun detailsDisabled(login: String) = ClientCertificateAuthenticationException(
                code = DETAILS_DISABLED_CODE,
                message = "Login with client certificate is disabled for $login",
                params = mapOf("login" to login)
        )

        /**
         * Reuses the validation error's own code and parameters, and keeps it as the cause so its
         * stack trace survives.
         */
        fun certificateInvalid(ex: CertificateValidationException) = ClientCertificateAuthenticationException(
                code = ex.code,
                message = ex.message ?: "Certificate invalid",
                params = ex.parameters
        ).apply { initCause(ex) }
    }
}
