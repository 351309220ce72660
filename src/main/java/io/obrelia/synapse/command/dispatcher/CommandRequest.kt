/*
 * An authenticated command to send: name, serialized payload with type and revision, routing key,
 * content type, context, priority and metadata.
 */
package io.obrelia.synapse.command.dispatcher

import io.obrelia.synapse.event.dispatcher.AuthenticableRequest
import org.springframework.core.io.Resource

interface CommandRequest: AuthenticableRequest {
    fun commandName(): String
    fun payloadData(): Resource
    fun payloadType(): String
    fun payloadRevision(): String?
    fun routingKey(): String
    fun contentType(): String
    fun context(): String
    fun priority(): Int
    fun metaData(): Map<String, String>
}
