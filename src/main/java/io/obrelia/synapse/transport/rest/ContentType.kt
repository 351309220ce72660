package io.obrelia.synapse.transport.rest

/**
 * Enum representing supported content types for HTTP requests and responses.
 *
 * @property value The string representation of the content type.
 */
enum class ContentType(val value: String) {
    /** Standard JSON content type */
    APPLICATION_JSON("application/json"),

    /** Custom content type for event lists */
    APPLICATION_VND_OBRELIA_EVENT_LIST_JSON("application/vnd.obrelia.event.list+json")
}
