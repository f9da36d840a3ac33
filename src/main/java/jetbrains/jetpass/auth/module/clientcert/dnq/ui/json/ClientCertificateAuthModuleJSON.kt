/*
 * Describes a client certificate auth module to JSON clients; Jackson writes it with a "type"
 * property of "link" and uses this class when no type is given.
 */
package jetbrains.jetpass.auth.module.clientcert.dnq.ui.json

import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.annotation.JsonTypeName

import jetbrains.jetpass.auth.module.dnq.ui.json.AuthModuleJSON

@JsonTypeName("link")
@JsonTypeInfo(
  use = JsonTypeInfo.Id.NAME,
  include = JsonTypeInfo.As.PROPERTY,
  property = "type",
  defaultImpl = ClientCertificateAuthModuleJSON::class
)
class ClientCertificateAuthModuleJSON : AuthModuleJSON()
