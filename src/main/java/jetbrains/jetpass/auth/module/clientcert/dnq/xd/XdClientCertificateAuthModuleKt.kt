@file:JvmName("XdClientCertificateAuthModuleKt")

package jetbrains.jetpass.auth.module.clientcert.dnq.xd

import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.spring.SpringUtils

/**
 * Default emailRdn assigned by XdClientCertificateAuthModule.new().
 */
val EMAIL_RDN_DEFAULT = "1.2.840.113549.1.9.1"

internal val daoContainer: JetPassDAOContainer by SpringUtils.bean(null, false)
