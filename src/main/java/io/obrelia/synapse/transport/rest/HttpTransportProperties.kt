package io.obrelia.synapse.transport.rest

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.boot.context.properties.ConstructorBinding

/**
 * Configuration properties for HTTP transport settings.
 *
 * @property handlers Configuration for HTTP handlers.
 */
@ConstructorBinding
@ConfigurationProperties("synapse.http")
data class HttpTransportProperties(
        val handlers: Handlers = Handlers()
)
