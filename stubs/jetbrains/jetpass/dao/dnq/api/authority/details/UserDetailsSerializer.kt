// Stand-in for the host server's base of user-details serializers and of their API objects.
package jetbrains.jetpass.dao.dnq.api.authority.details

import jetbrains.jetpass.api.authority.details.User
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.dao.dnq.api.EntityWrapper
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassEntity
import jetbrains.jetpass.pojo.api.authority.profile.EmailContactImpl
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.query.XdQuery
import kotlin.reflect.KClass

interface UserDetailsSerializer<A : UserDetails, X : XdBaseUserDetails> : EntityWrapper<X, A> {
    val apiType: KClass<A>
    fun createEntity(item: A, setting: XdAuthModule?): X
    fun updateEntity(xd: X, item: A)
    fun resolveUserDetails(item: A): A?
    fun filterAPIVersionCompatibleUserDetails(source: XdQuery<XdBaseUserDetails>): XdQuery<XdBaseUserDetails>
    fun isAPIVersionCompatibleUserDetails(userDetails: XdBaseUserDetails): Boolean

    fun X.toItem() = wrapEntity(this)
}

abstract class JetPassBaseUserDetails<X : XdBaseUserDetails>(xd: X, container: JetPassDAOContainer)
    : JetPassEntity<X>(xd, container), UserDetails {
    override val id get() = transaction { xd.uuid }
    override val email
        get() = transaction { xd.email?.let { address -> EmailContactImpl().apply { email = address; verified = xd.emailVerified } } }
    override val authModule get() = transaction { xd.authSetting?.let { container.authModuleDAO.wrapEntity(it) } }
    override val user: User
        get() = transaction { xd.user!!.login }.let { login -> object : User { override val login = login } }
}
