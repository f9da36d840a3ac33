/*
 * Keeps client certificate auth modules in step with the client certificate feature flag by
 * hooking entity changes before constraints are checked. One listener watches feature updates and,
 * whenever the client certificate feature is saved as disabled, disables every client certificate
 * auth module. The other watches modules and rejects creating one, or switching a disabled one
 * back on, while that feature exists and is off. Both listeners are subscribed after construction
 * and removed before destruction.
 */
package jetbrains.jetpass.auth.module.clientcert.dnq.dao

import javax.annotation.PostConstruct
import javax.annotation.PreDestroy
import javax.inject.Inject

import jetbrains.jetpass.auth.module.clientcert.dnq.xd.XdClientCertificateAuthModule
import jetbrains.jetpass.userManagement.persistence.BaseConstraints
import jetbrains.jetpass.userManagement.persistence.dnq.feature.XdHubFeature
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy

import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.query.asSequence

import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

@Component
@Scope("local")
class AuthModuleConstraints
@Inject
constructor(eventsMultiplexerProxy: EventsMultiplexerProxy) : BaseConstraints(eventsMultiplexerProxy) {

    private val featureListener = object : XdEntityListener<XdHubFeature> {

        // Disabling the client certificate authentication feature disables every client certificate auth module.
        override fun updatedSyncBeforeConstraints(old: XdHubFeature, current: XdHubFeature) {
            // Every feature update reaches this listener, so any other feature key returns at
            // once.
            if (current.key != "jetbrains.hub.auth.client.certificate.feature") {
                return
            }

            // This runs on any update that leaves the feature disabled, even if it was already
            // off, and simply sets every module's disabled flag again.
            if (current.enabled == false) {
                XdClientCertificateAuthModule.all().asSequence().forEach {
                    it.disabled = true
                }
            }
        }
    }

    private val moduleListener = object : XdEntityListener<XdClientCertificateAuthModule> {
        override fun addedSyncBeforeConstraints(added: XdClientCertificateAuthModule) {
            val feature = XdHubFeature.find("jetbrains.hub.auth.client.certificate.feature")

            // If no feature with this key is found, creation is allowed; only an existing,
            // disabled feature blocks it.
            if (feature != null && !feature.enabled) {
                throw ClientCertificateAuthModuleException.cantCreateFeatureDisabled()
            }
        }

        override fun updatedSyncBeforeConstraints(old: XdClientCertificateAuthModule, current: XdClientCertificateAuthModule) {
            val feature = XdHubFeature.find("jetbrains.hub.auth.client.certificate.feature")

            if (feature != null && !feature.enabled) {
                // Only the disabled-to-enabled change is rejected, so other edits to a module
                // still pass while the feature is off.
                if (old.disabled && !current.disabled) {
                    throw ClientCertificateAuthModuleException.cantEnableFeatureDisabled(current.name)
                }
            }
        }
    }

    @PostConstruct
    fun startListen() {
        subscribe(XdHubFeature, featureListener)
        subscribe(XdClientCertificateAuthModule, moduleListener)
    }

    @PreDestroy
    fun stopListen() {
        // Listeners are removed in the reverse of the order in which they were added.
        unsubscribe(XdClientCertificateAuthModule, moduleListener)
        unsubscribe(XdHubFeature, featureListener)
    }
}
