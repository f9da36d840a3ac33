// Stand-in for the host server's event mapping: the fields an entity's events carry, each read from the entity.
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdUserCreationAuthModule
import kotlinx.dnq.XdEntity

@Suppress("unused")
class TypeDescriptorBuilder<X : XdEntity, A> {
    val fields = mutableMapOf<String, (X) -> Any?>()
}

fun <X : XdUserCreationAuthModule> TypeDescriptorBuilder<X, *>.mapUserCreationAuthModule() {
    fields["name"] = { it.name }
    fields["disabled"] = { it.disabled }
    fields["createNewUsers"] = { it.createNewUsers }
}

fun <X : XdBaseUserDetails> TypeDescriptorBuilder<X, *>.mapUserDetails() {
    fields["email"] = { it.email }
    fields["authModule"] = { it.authSetting?.name }
    fields["user"] = { it.user?.login }
}
