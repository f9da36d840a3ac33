// Stand-in for the host server's base of auth-module providers and of their API objects.
package jetbrains.jetpass.dao.dnq.api.authority.module

import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.UserCreationAuthModule
import jetbrains.jetpass.dao.dnq.api.EntityWrapper
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassEntity
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdUserCreationAuthModule
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier

abstract class UserCreationAuthModuleProvider<A : UserCreationAuthModule, X : XdUserCreationAuthModule, D : UserDetails> : EntityWrapper<X, A> {
    @Autowired
    @Qualifier("daoContainer")
    lateinit var container: JetPassDAOContainer

    abstract val apiType: Class<A>

    abstract fun createEntity(item: A): X

    open fun updateEntity(xd: X, item: A) {
        item.name?.let { xd.name = it }
        item.isDisabled?.let { xd.disabled = it }
    }

    abstract fun getNewUserLogin(detail: D): String?

    abstract fun setupNewUser(user: XdUser, detail: D)
}

abstract class JetPassUserCreationAuthModule<X : XdUserCreationAuthModule>(xd: X, container: JetPassDAOContainer)
    : JetPassEntity<X>(xd, container), UserCreationAuthModule {
    override val id get() = transaction { xd.uuid }
    override val name get() = transaction { xd.name }
    override val isDisabled get() = transaction { xd.disabled }
    override val isAllowedCreateNewUsers get() = transaction { xd.createNewUsers }
}
