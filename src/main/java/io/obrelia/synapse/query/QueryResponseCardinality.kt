/*
 * Maps single or multiple results to Axon response-type class names and builds the
 * expected-response-type body.
 */
package io.obrelia.synapse.query

import org.springframework.http.MediaType.APPLICATION_JSON_VALUE

enum class QueryResponseCardinality(private val type: String) {
    SINGLE("org.axonframework.messaging.responsetypes.InstanceResponseType"),
    MULTIPLE("org.axonframework.messaging.responsetypes.MultipleInstancesResponseType");

    fun type() = type

    /**
     * For JSON and "com.x.Dto" this gives { "expectedResponseType": "com.x.Dto"}; any other
     * unknown encoding yields the bare class name, or "" when it is null.
     */
    fun expectedResponseType(responseClass: String?, encoding: String) = when (encoding) {
        APPLICATION_JSON_VALUE -> """{ "expectedResponseType": "$responseClass"}"""
        "application/xml" -> "<$type><expectedResponseType>$responseClass</expectedResponseType></$type>"
        else -> responseClass ?: ""
    }
}
