/*
 * Bound authentication settings: an enabled flag that defaults to off, plus an optional token and
 * a data encryption key.
 */
package io.obrelia.synapse.config

import org.springframework.boot.context.properties.ConstructorBinding

@ConstructorBinding
data class AuthenticationSettings (
    val enabled:Boolean = false,
    val token: String? = null,
    val sensitiveDataEncryptionKey: String? = null,
){
}
