/*
 * Supplies event mapping blocks for the client certificate entities, each a lambda whose receiver
 * is a TypeDescriptorBuilder and which applies a shared mapping helper.
 */
package jetbrains.jetpass.auth.module.clientcert.dnq.dao

import jetbrains.jetpass.auth.module.clientcert.dnq.rest.client.api.ClientCertificateAuthModule
import jetbrains.jetpass.auth.module.clientcert.dnq.rest.client.api.ClientCertificateUserDetails
import jetbrains.jetpass.auth.module.clientcert.dnq.xd.XdClientCertificateAuthModule
import jetbrains.jetpass.auth.module.clientcert.dnq.xd.XdClientCertificateUserDetails
import jetbrains.jetpass.userManagement.persistence.event.mapping.TypeDescriptorBuilder
import jetbrains.jetpass.userManagement.persistence.event.mapping.mapUserCreationAuthModule
import jetbrains.jetpass.userManagement.persistence.event.mapping.mapUserDetails

class ClientCertEventMappingConfig {

    /**
     * Typed for the auth module entity and its API type, this reuses the common user-creation auth
     * module mapping.
     */
    val clientCertAuthModuleEventMapping: TypeDescriptorBuilder<XdClientCertificateAuthModule, out ClientCertificateAuthModule>.() -> Unit = {
        mapUserCreationAuthModule()
    }

    /**
     * The same pattern for user details, delegating to the shared user details mapping.
     */
    val clientCertUserDetailsEventMapping: TypeDescriptorBuilder<XdClientCertificateUserDetails, out ClientCertificateUserDetails>.() -> Unit = {
        mapUserDetails()
    }
}
