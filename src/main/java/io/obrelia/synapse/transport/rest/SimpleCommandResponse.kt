/*
 * Wraps the body bytes and headers of a WebClient response as a CommandResponse, reading the id,
 * payload type, revision and content type from the headers.
 */
package io.obrelia.synapse.transport.rest

import io.obrelia.synapse.command.handler.CommandResponse
import org.springframework.http.HttpHeaders
import org.springframework.web.reactive.function.client.ClientResponse
import java.util.UUID

internal class SimpleCommandResponse(
    private val response: ByteArray,
    private val headers: ClientResponse.Headers
) : CommandResponse {
    /**
     * The id is computed once at construction. With no message-id header, a random UUID is used;
     * several header values are joined with commas.
     */
    val id = if(headers.header(HEADER_MESSAGE_ID).isEmpty())
        UUID.randomUUID().toString()
    else headers.header(HEADER_MESSAGE_ID).joinToString(",")

    override fun id(): String = id

    override fun payloadData(): ByteArray = response

    override fun payloadType(): String = headers.header(HEADER_PAYLOAD_TYPE).joinToString(",")

    override fun payloadRevision(): String = headers.header(HEADER_PAYLOAD_REVISION).joinToString(",")

    override fun contentType(): String = headers.header(HttpHeaders.CONTENT_TYPE).joinToString(",")

    /**
     * No metadata is read from the response headers.
     */
    override fun metaData(): Map<String, String> = emptyMap()
}
