/*
 * Registers two Spring beans that serialize client certificate auth modules and their user details
 * to JSON. Each bean builds an InheritedJSONSerializer that pairs an API interface with its JSON
 * class and marks one field to be selected by default.
 */
package jetbrains.jetpass.auth.module.clientcert.dnq.rest

import jetbrains.jetpass.auth.module.clientcert.dnq.rest.client.api.ClientCertificateAuthModule
import jetbrains.jetpass.auth.module.clientcert.dnq.rest.client.api.ClientCertificateUserDetails
import jetbrains.jetpass.auth.module.clientcert.dnq.rest.client.json.ClientCertificateAuthModuleJSON
import jetbrains.jetpass.auth.module.clientcert.dnq.rest.client.json.ClientCertificateUserDetailsJSON
import jetbrains.jetpass.rest.api.serialization.impl.InheritedJSONSerializer
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * The class and its bean methods are open because Spring subclasses configuration classes to
 * manage bean calls.
 */
@Configuration
open class ClientCertificateSerializerConfig {
    @Bean
    open fun clientCertificateAuthModuleJsonSerializer()
            : InheritedJSONSerializer<ClientCertificateAuthModule, ClientCertificateAuthModuleJSON> {
        val serializer = InheritedJSONSerializer(
                ClientCertificateAuthModule::class.java,
                ClientCertificateAuthModuleJSON::class.java
        )
        // Modules get the name field selected by default.
        serializer.selectByDefault(ClientCertificateAuthModuleJSON::setName)
        return serializer
    }

    @Bean
    open fun clientCertificateUserDetailsJsonSerializer()
            : InheritedJSONSerializer<ClientCertificateUserDetails, ClientCertificateUserDetailsJSON> {
        val serializer = InheritedJSONSerializer(
                ClientCertificateUserDetails::class.java,
                ClientCertificateUserDetailsJSON::class.java
        )
        // User details get the email field selected by default.
        serializer.selectByDefault(ClientCertificateUserDetailsJSON::setEmail)
        return serializer
    }
}
