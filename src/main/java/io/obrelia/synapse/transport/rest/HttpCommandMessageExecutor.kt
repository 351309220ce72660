/*
 * Sends a command as one JSON CommandMessage body instead of raw bytes plus headers.
 * `asCommandMessage` copies the request's fields, and `invoke` serializes the result and posts it.
 * A 2xx reply is decoded into a CommandResponseMessage and wrapped in JsonCommandResponse. Any
 * other status becomes an INVALID_REQUEST error.
 */
package io.obrelia.synapse.transport.rest

import com.fasterxml.jackson.databind.ObjectMapper
import io.obrelia.synapse.base.Endpoint
import io.obrelia.synapse.command.handler.CommandExecutor
import io.obrelia.synapse.command.handler.CommandRequest
import io.obrelia.synapse.command.handler.CommandResponse
import io.obrelia.synapse.exception.ErrorCode
import io.obrelia.synapse.model.CommandMessage
import io.obrelia.synapse.model.CommandResponseMessage
import org.springframework.http.MediaType
import org.springframework.web.reactive.function.client.WebClient
import org.springframework.web.reactive.function.client.awaitBody
import org.springframework.web.reactive.function.client.awaitBodyOrNull
import org.springframework.web.reactive.function.client.awaitExchange

class HttpCommandMessageExecutor(
    private val endpoint: Endpoint,
    private val webClient: WebClient
) : CommandExecutor {

    /**
     * This default-configured mapper is used only to serialize the outgoing message. The response
     * is decoded by the WebClient's own codecs.
     */
    private val objectMapper = ObjectMapper()

    private fun asCommandMessage(command: CommandRequest): CommandMessage {
        val commandMessage = CommandMessage()
        commandMessage.id = command.id()
        commandMessage.metaData = command.metaData()
        commandMessage.name = command.commandName()
        commandMessage.payloadType = command.payloadType()
        commandMessage.payloadRevision = command.payloadRevision()
        // The payload is embedded as JSON through JsonUtils.asJson. The command's own content type
        // is not carried anywhere in this message.
        commandMessage.payload = JsonUtils.asJson(command.payloadData())
        commandMessage.priority = command.priority()
        return commandMessage
    }

    override suspend fun invoke(command: CommandRequest): CommandResponse {
        val request = webClient
            .post()
            .uri(endpoint.url())
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(objectMapper.writeValueAsString(asCommandMessage(command)))

        // Here the routing key is the only command attribute sent as a header. Name, id, priority
        // and the rest travel inside the JSON body.
        for ((key, value) in endpoint.options()) {
            request.header(key, value)
        }
        command.routingKey()?.let { request.header(HEADER_ROUTING_KEY, it) }

        return request
            .awaitExchange { cr ->
                if (cr.statusCode().is2xxSuccessful) {
                    // This branch needs a decodable CommandResponseMessage body. The error branch
                    // instead tolerates an empty body.
                    val body = cr.awaitBody<CommandResponseMessage>()
                    JsonCommandResponse(body)
                } else {
                    // The error text is the body as a string, or the status code's text when there
                    // is no body.
                    val body = cr.awaitBodyOrNull<String>() ?: cr.statusCode().toString()
                    throw JsonUtils.createError(body, ErrorCode.INVALID_REQUEST)
                }
            }

    }
}
