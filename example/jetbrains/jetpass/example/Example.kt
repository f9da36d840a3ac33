// Does the host server's part: boots the module as the host would, then signs in with the certificates given.
package jetbrains.jetpass.example

import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.jetpass.auth.module.clientcert.dnq.dao.AuthModuleConstraints
import jetbrains.jetpass.auth.module.clientcert.dnq.dao.ClientCertificateAuthModuleProvider
import jetbrains.jetpass.auth.module.clientcert.dnq.rest.ClientCertificateAuthModuleRestPlugin
import jetbrains.jetpass.auth.module.clientcert.dnq.rest.client.api.ClientCertificateUserDetails
import jetbrains.jetpass.auth.module.clientcert.dnq.rest.client.json.ClientCertificateAuthModuleJSON
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException
import jetbrains.jetpass.auth.module.dnq.authentication.CertificateCredentials
import jetbrains.jetpass.auth.module.dnq.authentication.certificate.X509ClientCertificate
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdCertificate
import jetbrains.jetpass.userManagement.persistence.dnq.feature.XdHubFeature
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy
import kotlinx.dnq.XdStore
import kotlinx.dnq.transactional
import org.springframework.beans.factory.DisposableBean
import org.springframework.beans.factory.ObjectFactory
import org.springframework.beans.factory.config.Scope
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.mock.web.MockHttpServletRequest
import java.io.File
import java.net.URLEncoder
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/** The host's scope "local": one bean a name, destroyed when the context closes. */
class LocalScope : Scope, DisposableBean {
    private val beans = mutableMapOf<String, Any>()
    private val destructionCallbacks = mutableListOf<Runnable>()

    /**
     * getOrPut calls the factory only when the name is absent. Later lookups of a local-scoped
     * bean return the same instance for as long as this scope lives.
     */
    override fun get(name: String, objectFactory: ObjectFactory<*>) = beans.getOrPut(name) { objectFactory.getObject() }
    /**
     * Returns the removed instance, or null if there was none. It does not run any destruction
     * callback.
     */
    override fun remove(name: String) = beans.remove(name)
    override fun registerDestructionCallback(name: String, callback: Runnable) {
        // Callbacks are kept in registration order, whatever their name, and each one registered
        // runs at destroy.
        destructionCallbacks += callback
    }
    override fun resolveContextualObject(key: String) = null
    override fun getConversationId() = null
    /**
     * Runs the callbacks in reverse registration order, so the last registered runs first. Spring
     * calls this on close because boot registers the scope as a disposable bean.
     */
    override fun destroy() = destructionCallbacks.reversed().forEach { it.run() }
}

/** Boots the module as the host does: an empty store, the "local" scope, the host's event proxy, the scanned beans and the constraints listening. */
fun boot(): AnnotationConfigApplicationContext {
    // Clearing first gives every boot, and so every test instance, an empty store.
    XdStore.clear()
    val context = AnnotationConfigApplicationContext()
    val scope = LocalScope()
    // The scope must be registered before refresh creates the beans, since any bean declared
    // "local" needs it then.
    context.beanFactory.registerScope("local", scope)
    context.defaultListableBeanFactory.registerDisposableBean("localScope", scope)
    // This bean's package lies outside the scanned one, so it has to be registered explicitly.
    context.register(EventsMultiplexerProxy::class.java)
    context.scan("jetbrains.jetpass")
    context.refresh()
    // The static context is set only after refresh, so readers see a ready context. A later boot
    // replaces it.
    SpringUtils.context = context
    // The bean is fetched only to force its creation. Its listeners are what disable modules when
    // the feature is switched off.
    context.getBean(AuthModuleConstraints::class.java)
    return context
}

/**
 * Parses the first certificate in the PEM text. Unreadable text throws CertificateException.
 */
fun readCertificate(pem: String) = CertificateFactory.getInstance("X.509").generateCertificate(pem.byteInputStream()) as X509Certificate

/** Arguments: the PEM file of a CA to trust, then PEM files of client certificates. */
fun main(args: Array<String>) {
    // The first file is the CA and the rest are client certificates. With no arguments,
    // pems.first() below throws NoSuchElementException.
    val pems = args.map { File(it).readText() }
    // use closes the context at the end, which runs the local scope's destruction callbacks.
    boot().use { context ->
        val provider = context.getBean(ClientCertificateAuthModuleProvider::class.java)
        val module = transactional {
            val ca = XdCertificate.new { certificate = pems.first() }
            // The feature record is created enabled, because module creation is denied while it is
            // off.
            XdHubFeature.new {
                key = "jetbrains.hub.auth.client.certificate.feature"
                enabled = true
            }
            val item = ClientCertificateAuthModuleJSON().apply {
                setName("Client certificates")
                setCertHeaderName("X-SSL-Client-Cert")
                // Chain validation needs at least one trusted issuer, hence the stored CA on the
                // next line.
                setValidateClientChain(true)
                setTrustedIssuers(listOf(provider.container.jetPassCertificateDAO.wrapEntity(ca)))
            }
            // createEntity then updateEntity with the same item is how the host's REST layer
            // creates a module.
            provider.createEntity(item).also { provider.updateEntity(it, item) }
        }
        val moduleApi = provider.wrapEntity(module)
        val restPlugin = context.getBean(ClientCertificateAuthModuleRestPlugin::class.java)
        val json = ObjectMapper()
        // zip pairs each client-certificate path with its text. The CA at index 0 is dropped from
        // both lists.
        args.drop(1).zip(pems.drop(1)).forEach { (file, pem) ->
            val request = MockHttpServletRequest().apply { addHeader(moduleApi.certHeaderName, URLEncoder.encode(pem, Charsets.UTF_8)) }
            // Returns 200 with the parsed certificate, or 400 with an error when the header is
            // missing or unreadable.
            val response = restPlugin.test(moduleApi, request)
            println("$file\n  header test: ${response.status} ${json.writeValueAsString(response.entity)}")
            try {
                // The result is either stored details or transient ones whose user throws. The
                // print below never reads the user.
                val details = transactional {
                    module.authenticationHandler.authenticate(CertificateCredentials(X509ClientCertificate(readCertificate(pem))))
                } as ClientCertificateUserDetails
                println("  signed in: thumbprint ${details.thumbprint}, e-mail ${details.email?.email} " +
                        "(verified: ${details.email?.isVerified}), CN ${details.commonName}")
            } catch (ex: AuthenticationException) {
                // Refusals, such as a missing e-mail or an invalid chain, print their code and
                // message, and the loop goes on.
                println("  refused: ${ex.code}: ${ex.message}")
            }
        }
    }
}
