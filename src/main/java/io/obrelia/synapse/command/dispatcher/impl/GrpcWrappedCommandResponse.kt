/*
 * Exposes a gRPC command response through CommandResponse, reading the wrapped message on each
 * call. Without a payload, payload, type and revision are null, and a blank revision also becomes
 * null.
 */
package io.obrelia.synapse.command.dispatcher.impl

import io.obrelia.synapse.command.dispatcher.CommandResponse
import io.obrelia.synapse.utils.mapMetaData
import org.springframework.core.io.ByteArrayResource
import org.springframework.core.io.Resource

class GrpcWrappedCommandResponse(private val wrapped: io.obrelia.axonserver.grpc.command.CommandResponse) :
    CommandResponse {
    override fun payloadData(): Resource? =
        if (!wrapped.hasPayload()) {
            null
        } else {
            // Copies the payload bytes into a new array on every call.
            ByteArrayResource(wrapped.payload.data.toByteArray())
        }

    override fun contentType(): String {
        val metaDataMap = wrapped.metaDataMap
        return metaDataMap["Content-Type"]?.textValue ?: payloadDataType()
    }

    /**
     * Used only when no Content-Type metadata exists: the first payload byte decides, so a payload
     * starting with '{' gives application/json, '<' gives XML, and any other byte, an empty
     * payload or no payload gives octet-stream.
     */
    private fun payloadDataType(): String {
        return if (wrapped.hasPayload() && !wrapped.payload.data.isEmpty) {
            when (wrapped.payload.data.byteAt(0).toInt().toChar()) {
                '<' -> "application/xml"
                '{', '[' -> "application/json"
                else -> "application/octet-stream"
            }
        } else "application/octet-stream"
    }

    override fun metaData(): Map<String, String> = wrapped.metaDataMap.mapMetaData()

    override fun id(): String = wrapped.messageIdentifier

    override fun payloadType(): String? = if (wrapped.hasPayload()) wrapped.payload.type else null

    override fun payloadRevision(): String? =
        if (wrapped.hasPayload()) {
            wrapped.payload.revision.let { if (it.isBlank()) null else it }
        } else null

}
