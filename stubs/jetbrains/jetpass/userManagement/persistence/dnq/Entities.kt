// Stand-in for the host server's persistence entities, on the kotlinx.dnq stand-in.
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.profile.EmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.UUID

abstract class XdUUIDObject(entity: Entity) : XdEntity(entity) {
    var uuid by xdRequiredStringProp(unique = true)
}

abstract class XdUUIDObjectNaturalEntityType<T : XdUUIDObject> : XdNaturalEntityType<T>() {
    override fun new(init: T.() -> Unit) = super.new {
        uuid = UUID.randomUUID().toString()
        init()
    }
}

class XdUser(entity: Entity) : XdUUIDObject(entity) {
    var login by xdRequiredStringProp(unique = true)
    var visibleName by xdStringProp()

    companion object : XdUUIDObjectNaturalEntityType<XdUser>()
}

abstract class XdBaseUserDetails(entity: Entity) : XdUUIDObject(entity) {
    var authSetting by xdLink0_1(XdAuthModule)
    var user by xdLink0_1(XdUser)
    var email by xdStringProp()
    var emailVerified by xdBooleanProp()

    fun init(authModule: XdAuthModule, emailContact: EmailContact?, verified: Boolean) {
        authSetting = authModule
        emailContact?.let { createOrUpdateEmailContact(it.email, verified) }
    }

    fun createOrUpdateEmailContact(email: String?, verified: Boolean) {
        this.email = email
        emailVerified = verified
    }

    companion object : XdNaturalEntityType<XdBaseUserDetails>()
}

/** A stored certificate; [certificate] holds its PEM text. */
class XdCertificate(entity: Entity) : XdUUIDObject(entity) {
    var certificate by xdRequiredStringProp()
    var disabled by xdBooleanProp()
    val javaCertificate
        get() = CertificateFactory.getInstance("X.509").generateCertificate(certificate.byteInputStream()) as X509Certificate

    companion object : XdUUIDObjectNaturalEntityType<XdCertificate>()
}

class XdClientCertAuthSettings(entity: Entity) : XdEntity(entity) {
    var certificateHeader by xdRequiredStringProp()

    companion object : XdNaturalEntityType<XdClientCertAuthSettings>()
}

/** The settings that all modules share; stored once, made on first use. */
object XdRoots {
    val clientCertAuthSettings
        get() = XdClientCertAuthSettings.all().firstOrNull() ?: XdClientCertAuthSettings.new { certificateHeader = "" }
}
