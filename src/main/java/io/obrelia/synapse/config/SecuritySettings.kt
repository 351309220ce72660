/*
 * Holds the CORS allowed-origins setting, which defaults to every origin.
 */
package io.obrelia.synapse.config

import org.springframework.boot.context.properties.ConstructorBinding

@ConstructorBinding
data class SecuritySettings(
        val corsAllowedOrigins: String = "*"
)
