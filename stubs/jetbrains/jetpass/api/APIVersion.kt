// Stand-in for the host server's REST API versions.
package jetbrains.jetpass.api

enum class APIVersion { CLIENT_CERTIFICATE_USER_DETAILS }
