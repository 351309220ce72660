package io.obrelia.synapse.transport.rest

import org.springframework.boot.context.properties.ConstructorBinding

/**
 * Configuration properties for HTTP event handlers.
 * @property event Configuration for event handling.
 */
@ConstructorBinding
data class Handlers(
    val event: Event = Event()
)
