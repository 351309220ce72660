package io.obrelia.synapse.transport.rest

import org.springframework.boot.context.properties.ConstructorBinding

/**
 * Configuration properties for event handling.
 * @property list Configuration for event list handling.
 */
@ConstructorBinding
data class Event(
    val list: EventList = EventList()
)
