// Stand-in for the host server's DAO container: hands each entity to the provider or serializer bean of its type.
package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.api.APIVersion
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.api.ssl.Certificate
import jetbrains.jetpass.dao.dnq.api.authority.details.UserDetailsSerializer
import jetbrains.jetpass.dao.dnq.api.authority.module.UserCreationAuthModuleProvider
import jetbrains.jetpass.userManagement.persistence.dnq.XdCertificate
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.transactional
import org.springframework.context.ApplicationContext
import org.springframework.stereotype.Component

/** Turns the entities of one type into API objects. */
interface EntityWrapper<X : XdEntity, A> {
    val entityType: XdEntityType<X>
    fun wrapEntity(xd: X): A
}

class DAO<A>(private val wrap: (XdEntity) -> A) {
    fun wrapEntity(xd: XdEntity) = wrap(xd)
}

/** An API object that reads its entity in transactions. */
abstract class JetPassEntity<X : XdEntity>(val xd: X, val container: JetPassDAOContainer) {
    fun <R> transaction(block: () -> R) = transactional(block)
}

@Component("daoContainer")
class JetPassDAOContainer(private val context: ApplicationContext) {
    val authModuleDAO = DAO<AuthModule> { wrapBy(UserCreationAuthModuleProvider::class.java, it) }
    val userDetailsDAO = DAO<UserDetails> { wrapBy(UserDetailsSerializer::class.java, it) }
    val jetPassCertificateDAO = DAO<Certificate> { xd -> object : Certificate { override val id = (xd as XdCertificate).uuid } }

    /** The beans are looked up on each call, as they are made after this container. */
    @Suppress("UNCHECKED_CAST")
    private fun <A> wrapBy(wrapperType: Class<out EntityWrapper<*, *>>, xd: XdEntity) =
            context.getBeansOfType(wrapperType).values.map { it as EntityWrapper<XdEntity, A> }
                    .first { it.entityType.entityClass.isInstance(xd) }.wrapEntity(xd)
}

fun <A> XdQuery<*>.toSequence(dao: DAO<A>): Iterable<A> = asSequence().map { dao.wrapEntity(it) }.toList()

/** The API version that the current REST call asked for; the host sets it for each call. */
val requestedApiVersion = ThreadLocal<APIVersion?>()

fun isApiRequested(version: APIVersion) = requestedApiVersion.get()?.let { it >= version } ?: false
