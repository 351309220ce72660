/*
 * Adapts a CommandResponseMessage read from JSON to CommandResponse, re-serializing its payload on
 * every payloadData call and defaulting a missing payload type and metadata.
 */
package io.obrelia.synapse.transport.rest

import io.obrelia.synapse.command.handler.CommandResponse
import io.obrelia.synapse.model.CommandResponseMessage
import java.util.UUID

class JsonCommandResponse(val response: CommandResponseMessage) : CommandResponse {
    /**
     * Set once at construction, so a missing id gets one random UUID that stays the same across
     * id() calls.
     */
    val id = response.id ?: UUID.randomUUID().toString()

    override fun id(): String {
        return id
    }

    override fun payloadData(): ByteArray = JsonUtils.asBytes(response.payload)

    override fun payloadType(): String = response.payloadType ?: ""
    override fun payloadRevision(): String? = response.payloadRevision
    override fun contentType() = "application/json"

    override fun metaData(): Map<String, String> = response.metaData ?: mapOf()

}
