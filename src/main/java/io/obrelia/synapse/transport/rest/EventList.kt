package io.obrelia.synapse.transport.rest

import org.springframework.boot.context.properties.ConstructorBinding

/**
 * Configuration properties for event list handling.
 * @property contentType The content type to use for event lists.
 */
@ConstructorBinding
data class EventList(
    val contentType: ContentType = ContentType.APPLICATION_VND_OBRELIA_EVENT_LIST_JSON
)
