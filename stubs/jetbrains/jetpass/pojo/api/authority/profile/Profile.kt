// Stand-in for the host server's profile pojos.
package jetbrains.jetpass.pojo.api.authority.profile

import jetbrains.jetpass.api.authority.profile.EmailContact

class EmailContactImpl : EmailContact {
    override var email: String? = null
    var verified = false
    override val isVerified get() = verified
}

object LoginUtils {
    fun getLoginFromEmail(email: String) = email.substringBefore('@')
}
