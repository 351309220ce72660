/*
 * Posts one command to the endpoint URL and returns the reply. The payload goes out as the raw
 * request body, and the command's attributes go out as ObreLia-* headers. Endpoint options are
 * then appended as extra headers. A 2xx reply becomes a SimpleCommandResponse holding the body
 * bytes and the response headers. Any other status is logged and rethrown as an INVALID_REQUEST
 * error.
 */
package io.obrelia.synapse.transport.rest

import io.obrelia.synapse.base.Endpoint
import io.obrelia.synapse.command.handler.CommandExecutor
import io.obrelia.synapse.command.handler.CommandRequest
import io.obrelia.synapse.command.handler.CommandResponse
import io.obrelia.synapse.exception.ErrorCode
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.http.MediaType
import org.springframework.web.reactive.function.client.WebClient
import org.springframework.web.reactive.function.client.awaitBodyOrNull
import org.springframework.web.reactive.function.client.awaitExchange

/**
 * Sends a command to an HTTP endpoint with the payload as the raw request body and the command's
 * attributes carried in ObreLia-* headers.
 */
class HttpCommandExecutor(
    private val endpoint: Endpoint,
    private val webClient: WebClient
) : CommandExecutor {

    companion object {
        val logger: Logger = LoggerFactory.getLogger(HttpCommandExecutor::class.java)
    }

    override suspend fun invoke(command: CommandRequest): CommandResponse {
        val request = webClient
            .post()
            .uri(endpoint.url())
            .contentType(MediaType.valueOf(command.contentType()))
            .bodyValue(command.payloadData())
            .header(HEADER_COMMAND_NAME, command.commandName())
            .header(HEADER_PAYLOAD_TYPE, command.payloadType())
            .header(HEADER_MESSAGE_ID, command.id())
            .header(HEADER_PRIORITY, command.priority().toString())

        // Revision and routing key headers are sent only when non-null. `header` adds to the same
        // request spec held in `request`, so its return value can be ignored.
        command.payloadRevision()?.let { request.header(HEADER_PAYLOAD_REVISION, it) }
        command.routingKey()?.let { request.header(HEADER_ROUTING_KEY, it) }

        // Endpoint options are added after the command headers; an option with the same name as an
        // ObreLia-* header adds a second value for that header.
        for ((key, value) in endpoint.options()) {
            request.header(key, value)
        }

        return request.awaitExchange { cr ->
            val body: ByteArray? = cr.awaitBodyOrNull<ByteArray>()
            if (cr.statusCode().is2xxSuccessful) {
                // An empty 2xx reply yields an empty byte array, never a null body.
                SimpleCommandResponse(body ?: byteArrayOf(), cr.headers())
            } else {
                // If there is no body, the error text falls back to the status code's string form.
                val bd = body?.decodeToString() ?: cr.statusCode().toString()
                logger.info("{}: command failed: {}", endpoint.url(), cr.statusCode())
                if (logger.isDebugEnabled)
                    logger.debug("{}: response body: {}", endpoint.url(), bd)
                // Every non-2xx status, 3xx included, is reported with the same INVALID_REQUEST
                // code. Only the text passed to JsonUtils.createError differs.
                throw JsonUtils.createError(bd, ErrorCode.INVALID_REQUEST)
            }
        }
    }

    /**
     * Returns the URL alone, with no type or options.
     */
    override fun toString(): String {
        return endpoint.url()
    }
}
