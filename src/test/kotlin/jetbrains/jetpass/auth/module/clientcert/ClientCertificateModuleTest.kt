/*
 * Drives the client-certificate module through its provider, details serializer, REST plugin and
 * authentication handler. Each test instance boots its own context on an emptied store, with the
 * same boot the example uses, and closes it after the test. Modules are created the way the host's
 * REST layer does it, with createEntity then updateEntity in one transaction. Sign-ins run the
 * module's handler inside a transaction against PEM files read from example/certs, relative to the
 * working directory. The constraints bean started at boot is what makes modules follow the feature
 * record's enabled flag, until the context closes.
 */
package jetbrains.jetpass.auth.module.clientcert

import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.jetpass.api.APIVersion
import jetbrains.jetpass.auth.module.clientcert.api.ClientCertificateUserDetailsImpl
import jetbrains.jetpass.auth.module.clientcert.dnq.dao.ClientCertEventMappingConfig
import jetbrains.jetpass.auth.module.clientcert.dnq.dao.ClientCertificateAuthModuleException
import jetbrains.jetpass.auth.module.clientcert.dnq.dao.ClientCertificateAuthModuleProvider
import jetbrains.jetpass.auth.module.clientcert.dnq.dao.ClientCertificateUserDetailsSerializer
import jetbrains.jetpass.auth.module.clientcert.dnq.rest.ClientCertificateAuthModuleRestPlugin
import jetbrains.jetpass.auth.module.clientcert.dnq.rest.ClientCertificateSerializerConfig
import jetbrains.jetpass.auth.module.clientcert.dnq.rest.ClientCertificateTestResultJSON
import jetbrains.jetpass.auth.module.clientcert.dnq.rest.client.api.ClientCertificateUserDetails
import jetbrains.jetpass.auth.module.clientcert.dnq.rest.client.json.ClientCertificateAuthModuleJSON
import jetbrains.jetpass.auth.module.clientcert.dnq.rest.client.json.ClientCertificateUserDetailsJSON
import jetbrains.jetpass.auth.module.clientcert.dnq.ui.ClientCertificateAuthenticationException.Companion.DETAILS_DISABLED_CODE
import jetbrains.jetpass.auth.module.clientcert.dnq.ui.ClientCertificateAuthenticationException.Companion.EMAIL_MISSING_CODE
import jetbrains.jetpass.auth.module.clientcert.dnq.xd.EMAIL_RDN_DEFAULT
import jetbrains.jetpass.auth.module.clientcert.dnq.xd.XdClientCertificateAuthModule
import jetbrains.jetpass.auth.module.clientcert.dnq.xd.XdClientCertificateUserDetails
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException
import jetbrains.jetpass.auth.module.dnq.authentication.CertificateCredentials
import jetbrains.jetpass.auth.module.dnq.authentication.certificate.X509ClientCertificate
import jetbrains.jetpass.core.security.cert.CertificateValidationException
import jetbrains.jetpass.core.security.cert.thumbprint
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.dnq.api.requestedApiVersion
import jetbrains.jetpass.example.boot
import jetbrains.jetpass.example.readCertificate
import jetbrains.jetpass.pojo.api.authority.profile.EmailContactImpl
import jetbrains.jetpass.rest.dto.ErrorJSON
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdCertificate
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.feature.XdHubFeature
import jetbrains.jetpass.userManagement.persistence.event.mapping.TypeDescriptorBuilder
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.transactional
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.mock.web.MockHttpServletRequest
import java.io.File
import java.net.URLEncoder

/** Each test runs against the module booted as the example boots it, on an empty store. */
class ClientCertificateModuleTest {
    /**
     * JUnit makes a new instance for each test method by default, so every test boots a fresh
     * context. boot also clears the store, so nothing carries over between tests.
     */
    private val context = boot()
    private val provider = context.getBean(ClientCertificateAuthModuleProvider::class.java)
    private val serializer = context.getBean(ClientCertificateUserDetailsSerializer::class.java)
    private val json = ObjectMapper()
    /**
     * Computed once from the PEM file. Details stored with it match that certificate when it signs
     * in.
     */
    private val aliceThumbprint = thumbprint(certificate("alice"))

    @AfterEach
    fun closeContext() = context.close()

    private fun pem(name: String) = File("example/certs/$name.pem").readText()
    private fun certificate(name: String) = readCertificate(pem(name))
    private fun storeCertificate(name: String) = transactional { XdCertificate.new { certificate = pem(name) } }
    /**
     * Wraps stored certificates into the API form that the module JSON's trusted issuers take.
     */
    private fun issuers(vararg certificates: XdCertificate) = certificates.map { provider.container.jetPassCertificateDAO.wrapEntity(it) }
    private fun moduleJSON(configure: ClientCertificateAuthModuleJSON.() -> Unit) = ClientCertificateAuthModuleJSON().apply(configure)

    /** As the host's REST layer creates it: createEntity, then updateEntity, in one transaction. */
    private fun createModule(configure: ClientCertificateAuthModuleJSON.() -> Unit = {}): XdClientCertificateAuthModule {
        // The name is set before configure runs, so a configure block can still override it.
        val item = moduleJSON { setName("Certs"); configure() }
        return transactional { provider.createEntity(item).also { provider.updateEntity(it, item) } }
    }

    /**
     * The update gets a fresh JSON in which only the configured fields are non-null, so every
     * other setting keeps its stored value.
     */
    private fun updateModule(module: XdClientCertificateAuthModule, configure: ClientCertificateAuthModuleJSON.() -> Unit) =
            transactional { provider.updateEntity(module, moduleJSON(configure)) }

    private fun detailsJSON(thumbprint: String?, email: String? = null) = ClientCertificateUserDetailsJSON().apply {
        setThumbprint(thumbprint)
        // The e-mail is marked verified, and the tests check that this flag reads back as true.
        email?.let { address -> setEmail(EmailContactImpl().apply { this.email = address; verified = true }) }
    }

    /**
     * Defaults to the thumbprint of the certificate used in sign-in tests, so these stored details
     * are the ones that certificate finds.
     */
    private fun storeDetails(module: XdClientCertificateAuthModule, thumbprint: String? = aliceThumbprint) =
            transactional { serializer.createEntity(detailsJSON(thumbprint, "alice@example.com"), module) }

    /**
     * Returns the thrown exception, so callers can also check its parameters.
     */
    private fun assertFailsWithCode(code: String, block: () -> Unit) = assertThrows<DataAccessException> { block() }.also { assertEquals(code, it.code) }

    private fun signIn(module: XdClientCertificateAuthModule, name: String) = transactional {
        module.authenticationHandler.authenticate(CertificateCredentials(X509ClientCertificate(certificate(name))))
    } as ClientCertificateUserDetails

    private fun refusal(module: XdClientCertificateAuthModule, name: String) = assertThrows<AuthenticationException> { signIn(module, name) }

    private fun trustingModule(ca: XdCertificate) = createModule { setValidateClientChain(true); setTrustedIssuers(issuers(ca)) }

    @Test
    fun `a certificate from a trusted issuer signs in with transient details`() {
        val module = trustingModule(storeCertificate("ca"))
        val details = signIn(module, "alice")
        // No details are stored for this thumbprint, so the handler returns transient details
        // rather than stored ones.
        assertTrue(details is ClientCertificateUserDetailsImpl)
        // The common name, the verified e-mail and the module id come straight from the
        // certificate and the module; the module id is the module's uuid.
        assertEquals(listOf(aliceThumbprint, "Alice Smith", "alice@example.com", true, module.uuid),
                listOf(details.thumbprint, details.commonName, details.email?.email, details.email?.isVerified, details.authModule?.id))
    }

    @Test
    fun `stored details are returned, and refused once disabled`() {
        val module = trustingModule(storeCertificate("ca"))
        val stored = storeDetails(module)
        // A user is linked so that the later refusal can report that user's login in its
        // parameters.
        transactional { stored.user = XdUser.new { login = "alice" } }
        assertEquals(stored.uuid, signIn(module, "alice").id)

        // Only disabled is given. The null thumbprint keeps the stored one, so the same
        // certificate still finds these details.
        transactional { serializer.updateEntity(stored, detailsJSON(null).apply { setDisabled(true) }) }
        assertEquals(mapOf("login" to "alice"), refusal(module, "alice").also { assertEquals(DETAILS_DISABLED_CODE, it.code) }.params)
    }

    @Test
    fun `no e-mail, an untrusted or disabled issuer are refused, and without validation the e-mail RDN set is read`() {
        val ca = storeCertificate("ca")
        val module = trustingModule(ca)
        // A certificate with no e-mail in the default RDN is refused with the e-mail-missing code.
        assertEquals(EMAIL_MISSING_CODE, refusal(module, "no-email").code)
        val stranger = refusal(module, "stranger")
        assertEquals("certificate-chain-invalid", stranger.code)
        assertTrue(stranger.cause is CertificateValidationException)
        // Disabling the stored CA makes even a certificate it signed fail chain validation, so a
        // disabled issuer is no longer trusted.
        transactional { ca.disabled = true }
        assertEquals("certificate-chain-invalid", refusal(module, "alice").code)

        // With validation off, the untrusted certificate signs in, and its e-mail becomes its CN
        // value even though that is not an address.
        updateModule(module) { setValidateClientChain(false); setEmailRdn("CN") }
        assertEquals("Mallory", signIn(module, "stranger").email?.email)
    }

    @Test
    fun `creates the one module, and a second create is denied`() {
        val module = createModule()
        // The e-mail RDN was left null at creation, and it reads back as the default.
        assertEquals(EMAIL_RDN_DEFAULT, provider.wrapEntity(module).emailRdn)
        // Only one module may exist. A second create is refused, its parameters name the existing
        // module, and the store still holds just the first.
        val denied = assertFailsWithCode(ClientCertificateAuthModuleException.CREATION_DENIED_ALREADY_EXISTS) { createModule() }
        assertEquals(mapOf("existingName" to "Certs"), denied.parameters)
        assertEquals(listOf(module), XdClientCertificateAuthModule.all().asSequence().toList())
    }

    @Test
    fun `writes the given settings and reads them back without disabled issuers`() {
        val (a, b, c) = listOf("ca", "alice", "stranger").map { storeCertificate(it) }
        val module = createModule {
            // " CN " is written trimmed and reads back as "CN".
            setCertHeaderName("X-Cert"); setEmailRdn(" CN "); setAllowedCreateNewUsers(true)
            setValidateClientChain(true); setTrustedIssuers(issuers(a, b))
        }
        // The update replaces the whole issuer set: a is dropped and c added, as the stored links
        // show.
        updateModule(module) { setTrustedIssuers(issuers(b, c)) }
        assertEquals(setOf(b, c), module.trustedIssuers.asSequence().toSet())
        // b stays linked after this, but reading the module drops disabled issuers, so only c's id
        // is returned.
        transactional { b.disabled = true }

        val read = provider.wrapEntity(module)
        assertEquals(listOf("X-Cert", "CN", true, true), listOf(read.certHeaderName, read.emailRdn, read.isAllowedCreateNewUsers, read.validateClientChain))
        assertEquals(listOf(c.uuid), read.trustedIssuers.map { it.id })
    }

    @Test
    fun `chain validation without a trusted issuer is refused and keeps the stored module`() {
        val module = createModule { setTrustedIssuers(issuers(storeCertificate("ca"))) }
        assertFailsWithCode(ClientCertificateAuthModuleException.TRUSTED_ISSUERS_REQUIRED) {
            // This one update renames the module, turns validation on and clears the issuers. It
            // is refused as a whole, so the name, the validation flag and the single issuer all
            // stay as stored.
            updateModule(module) { setName("Renamed"); setValidateClientChain(true); setTrustedIssuers(emptyList()) }
        }
        val read = provider.wrapEntity(module)
        assertEquals(listOf("Certs", false, 1), listOf(read.name, read.validateClientChain, read.trustedIssuers.count()))
    }

    /**
     * Builds transient details and creates a user whose login is its own uuid. It lets
     * setupNewUser fill in the visible name, then returns the provider's proposed login paired
     * with that visible name.
     */
    private fun newUserName(email: String?, commonName: String?): Pair<String?, String?> {
        val details = ClientCertificateUserDetailsImpl().apply {
            this.commonName = commonName
            this.email = email?.let { address -> EmailContactImpl().apply { this.email = address } }
        }
        val user = transactional { XdUser.new { login = uuid }.also { provider.setupNewUser(it, details) } }
        return provider.getNewUserLogin(details) to user.visibleName
    }

    @Test
    fun `a new user's login comes from the e-mail, the visible name from the CN, else the login, else none`() {
        assertEquals("alice" to "Alice Smith", newUserName("alice@example.com", "Alice Smith"))
        assertEquals("alice" to "alice", newUserName("alice@example.com", null))
        assertEquals(null to null, newUserName(null, null))
    }

    private fun feature() = transactional { XdHubFeature.new { key = "jetbrains.hub.auth.client.certificate.feature"; enabled = true } }

    @Test
    fun `switching the feature off disables every module, which then may be edited but not enabled`() {
        val feature = feature()
        val module = createModule()
        // Only the feature record changes, yet the module reads as disabled, because the
        // constraints bean reacts to the feature switch.
        transactional { feature.enabled = false }
        assertTrue(module.disabled)
        // An update that tries to re-enable the module is refused entirely, name change included,
        // as the next assertion shows.
        assertFailsWithCode(ClientCertificateAuthModuleException.ENABLE_DENIED_FEATURE_DISABLED) {
            updateModule(module) { setName("Renamed"); setDisabled(false) }
        }
        assertEquals("Certs" to true, module.name to module.disabled)
        // The same rename without touching disabled is allowed while the feature is off.
        updateModule(module) { setName("Renamed") }
        assertEquals("Renamed", module.name)
    }

    @Test
    fun `while the feature is off no module is created, with no record it is, and after close nothing listens`() {
        val feature = feature()
        transactional { feature.enabled = false }
        assertFailsWithCode(ClientCertificateAuthModuleException.CREATION_DENIED_FEATURE_DISABLED) { createModule() }
        // Renaming the key leaves no record for the feature, and creation is allowed again. A
        // missing record therefore does not block creation.
        transactional { feature.key = "another feature" }
        val module = createModule()

        // After the context closes, giving the disabled record the feature's key again does not
        // disable the module, which shows nothing is listening any more.
        context.close()
        transactional { feature.key = "jetbrains.hub.auth.client.certificate.feature" }
        assertFalse(module.disabled)
    }

    @Test
    fun `keeps a user's certificate details and finds them by certificate`() {
        val module = createModule()
        val stored = storeDetails(module)
        val read = serializer.wrapEntity(stored)
        assertEquals(listOf(aliceThumbprint, "alice@example.com", true), listOf(read.thumbprint, read.email?.email, read.email?.isVerified))
        // Lookup works from the certificate itself, through its thumbprint, without naming a
        // module.
        assertEquals(stored, XdClientCertificateUserDetails.find(X509ClientCertificate(certificate("alice"))))
        assertEquals(stored.uuid, resolve(module.uuid, aliceThumbprint)?.id)
    }

    /**
     * The module is passed as a JSON that carries only its id, which is all resolving reads.
     */
    private fun resolve(moduleId: String?, thumbprint: String) =
            serializer.resolveUserDetails(detailsJSON(thumbprint).apply { setAuthModule(moduleJSON { setId(moduleId) }) })

    @Test
    fun `no thumbprint, no module or a repeated thumbprint is refused, and resolving needs a known module`() {
        val module = createModule()
        assertTrue(assertThrows<EmptyFieldException> { storeDetails(module, null) }.message!!.contains("thumbprint"))
        assertThrows<ItemNotFoundException> { transactional { serializer.createEntity(detailsJSON(aliceThumbprint), null) } }
        storeDetails(module)
        // A repeated thumbprint throws IllegalStateException, and the count below confirms that no
        // second record was written.
        assertThrows<IllegalStateException> { storeDetails(module) }
        assertEquals(1, XdClientCertificateUserDetails.all().asSequence().count())

        assertNull(resolve(module.uuid, " "))
        assertThrows<ItemNotFoundException> { resolve(null, aliceThumbprint) }
        assertThrows<ItemNotFoundException> { resolve("unknown", aliceThumbprint) }
    }

    @Test
    fun `an update writes only what is given`() {
        val stored = storeDetails(createModule())
        // Thumbprint and e-mail are null here, so only disabled changes. The next update gives a
        // new thumbprint and e-mail but no disabled, so disabled stays true.
        transactional { serializer.updateEntity(stored, detailsJSON(null).apply { setDisabled(true) }) }
        assertEquals(listOf(aliceThumbprint, true, "alice@example.com"), listOf(stored.thumbprint, stored.disabled, stored.email))
        transactional { serializer.updateEntity(stored, detailsJSON("other", "bob@example.com")) }
        assertEquals(listOf("other", true, "bob@example.com"), listOf(stored.thumbprint, stored.disabled, stored.email))
    }

    @Test
    fun `only a call that asked for them sees the details`() {
        val stored = storeDetails(createModule())
        // Filters all stored details by the requested API version, the same check the
        // single-entity call makes.
        fun visible() = serializer.filterAPIVersionCompatibleUserDetails(XdBaseUserDetails.all()).asSequence().toList()
        assertEquals(false to emptyList<XdBaseUserDetails>(), serializer.isAPIVersionCompatibleUserDetails(stored) to visible())
        // The version is set only around the assertion and removed in finally, so other code runs
        // with no version requested.
        requestedApiVersion.set(APIVersion.CLIENT_CERTIFICATE_USER_DETAILS)
        try {
            assertEquals(true to listOf(stored), serializer.isAPIVersionCompatibleUserDetails(stored) to visible())
        } finally {
            requestedApiVersion.remove()
        }
    }

    private val restPlugin = context.getBean(ClientCertificateAuthModuleRestPlugin::class.java)
    /**
     * The module is created lazily, only in tests that read a header. An eager create would make
     * every other test's own createModule hit the one-module rule.
     */
    private val headerModule by lazy { provider.wrapEntity(createModule { setCertHeaderName("X-Cert") }) }

    /**
     * The header is added only when it is non-null, so passing null tests the missing-header case.
     */
    private fun testHeader(header: String?) = restPlugin.test(headerModule, MockHttpServletRequest().apply { header?.let { addHeader("X-Cert", it) } })

    @Test
    fun `the certificate in the module's header is read back`() {
        // The PEM is URL-encoded into the header, the form the plugin reads.
        val response = testHeader(URLEncoder.encode(pem("alice"), Charsets.UTF_8))
        assertEquals(200, response.status)
        val result = response.entity as ClientCertificateTestResultJSON
        // The sha1 field equals the certificate's thumbprint, and notAfter is the expiry in epoch
        // milliseconds.
        assertEquals(listOf(aliceThumbprint, "CN=Example Client CA", certificate("alice").notAfter.time), listOf(result.sha1, result.issuer, result.notAfter))
        assertTrue(json.writeValueAsString(result).startsWith("{\"type\":"))
    }

    @Test
    fun `a missing or unreadable header is a bad request`() {
        val missing = testHeader(null)
        // A missing header gets its own error code. An unreadable one gets the generic "Bad
        // Request" code; both have status 400.
        assertEquals(400 to "certificate-header-missing", missing.status to (missing.entity as ErrorJSON).code)
        val unreadable = testHeader("no certificate")
        assertEquals(400 to "Bad Request", unreadable.status to (unreadable.entity as ErrorJSON).code)
    }

    @Test
    fun `the REST JSON of the module and of the details`() {
        val config = context.getBean(ClientCertificateSerializerConfig::class.java)
        val module = createModule()
        assertEquals("Certs", config.clientCertificateAuthModuleJsonSerializer().serialize(provider.wrapEntity(module)).name)
        val details = serializer.wrapEntity(storeDetails(module))
        assertEquals("alice@example.com", config.clientCertificateUserDetailsJsonSerializer().serialize(details).email?.email)
    }

    @Test
    fun `the login-page descriptor names the module and is a link`() {
        // AuthUrl is not read. The descriptor serializes as a link carrying the module's name.
        assertEquals("""{"type":"link","name":"Certs"}""", json.writeValueAsString(createModule().getAuthModuleDescriptor(AuthUrl())))
    }

    @Test
    fun `the event mappings bring the shared fields`() {
        val config = ClientCertEventMappingConfig()
        val module = createModule()
        // Applying a mapping to a builder yields its field getters by name. getValue throws if a
        // field is missing, so each lookup also checks that the mapping defines it.
        val moduleFields = TypeDescriptorBuilder<XdClientCertificateAuthModule, ClientCertificateAuthModuleJSON>().apply(config.clientCertAuthModuleEventMapping).fields
        assertEquals("Certs", moduleFields.getValue("name")(module))
        val details = storeDetails(module)
        val detailsFields = TypeDescriptorBuilder<XdClientCertificateUserDetails, ClientCertificateUserDetailsJSON>().apply(config.clientCertUserDetailsEventMapping).fields
        // The authModule field maps the details to their module's name, not its id.
        assertEquals(listOf("alice@example.com", "Certs"), listOf(detailsFields.getValue("email")(details), detailsFields.getValue("authModule")(details)))
    }
}
