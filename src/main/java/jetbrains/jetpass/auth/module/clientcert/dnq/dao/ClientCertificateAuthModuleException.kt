/*
 * Defines the data access errors for client certificate auth modules. The constructor is private,
 * so instances come only from the companion factories. Each factory pairs a stable error code with
 * a readable message, and some also attach parameters.
 */
package jetbrains.jetpass.auth.module.clientcert.dnq.dao

import jetbrains.jetpass.dao.api.DataAccessException

class ClientCertificateAuthModuleException
private constructor(code: String, message: String) : DataAccessException(code, message) {

    companion object {

        /**
         * The codes are plain strings passed to DataAccessException. The constraint listeners use
         * the first two codes.
         */
        val CREATION_DENIED_FEATURE_DISABLED = "hub-module-cert-creation-denied-feature-disabled"
        val ENABLE_DENIED_FEATURE_DISABLED = "hub-module-cert-enable-denied-feature-disabled"
        val CREATION_DENIED_ALREADY_EXISTS = "hub-module-cert-creation-denied-already-exists"
        val TRUSTED_ISSUERS_REQUIRED = "hub-module-cert-update-trusted-issuers-required"

        fun cantCreateFeatureDisabled(): ClientCertificateAuthModuleException {
            return ClientCertificateAuthModuleException(CREATION_DENIED_FEATURE_DISABLED,
                    "Can't create a client certificate auth module as the client certificate authentication feature is disabled")
        }

        /**
         * The module name goes into the message and, under the key moduleName, into parameters.
         */
        fun cantEnableFeatureDisabled(moduleName: String): ClientCertificateAuthModuleException {
            return ClientCertificateAuthModuleException(ENABLE_DENIED_FEATURE_DISABLED,
                    "Can't enable the $moduleName auth module " +
                            "as the client certificate authentication feature is disabled")
                    .apply { parameters = mapOf("moduleName" to moduleName) }
        }

        /**
         * The name of the existing module goes into the message and, under the key existingName,
         * into parameters.
         */
        fun cantCreateAlreadyExists(existingName: String): ClientCertificateAuthModuleException {
            return ClientCertificateAuthModuleException(CREATION_DENIED_ALREADY_EXISTS,
                    "Can't create a new client certificate auth module as one already exists: $existingName")
                    .apply { parameters = mapOf("existingName" to existingName) }
        }

        /**
         * This error sets no parameters; its message names the Trusted Issuers field directly.
         */
        fun trustedIssuersRequired(): ClientCertificateAuthModuleException {
            return ClientCertificateAuthModuleException(TRUSTED_ISSUERS_REQUIRED,
                    "The Trusted Issuers field cannot be empty")
        }
    }
}
