/*
 * Turns REST command calls into CommandRequest objects, dispatches them through CommandDispatcher
 * and maps each CommandResponse back into an HTTP response. sendCommand takes a raw body plus
 * header values, while sendCommandMessage takes a CommandMessage whose payload is converted to
 * bytes. Both paths build an HttpCommandRequest, pass it through withTokenIfAuthIsEnabled with the
 * injected SynapseProperties, then call commandDispatcher.request. Each dispatch Mono is named and
 * tagged for Reactor metrics.
 */
package io.obrelia.synapse.transport.rest

import io.obrelia.synapse.METRIC_COMMANDS_DISPATCH
import io.obrelia.synapse.METRIC_TAG_COMMAND_NAME
import io.obrelia.synapse.METRIC_TAG_CONTEXT
import io.obrelia.synapse.api.CommandsApi
import io.obrelia.synapse.command.dispatcher.CommandDispatcher
import io.obrelia.synapse.command.dispatcher.CommandRequest
import io.obrelia.synapse.command.dispatcher.CommandResponse
import io.obrelia.synapse.config.SynapseProperties
import io.obrelia.synapse.model.CommandMessage
import io.obrelia.synapse.model.CommandResponseMessage
import io.obrelia.synapse.security.withTokenIfAuthIsEnabled
import java.util.UUID
import org.springframework.core.io.ByteArrayResource
import org.springframework.core.io.Resource
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.server.ServerWebExchange
import reactor.core.publisher.Mono

@CrossOrigin
@RestController
class CommandsController(private val commandDispatcher: CommandDispatcher,
                         private val synapseProperties: SynapseProperties
): CommandsApi {

    override fun sendCommand(context: String, commandName: String, obreLiaPayloadType: String?, obreLiaPayloadRevision: String?,
                             obreLiaPriority: Int?, obreLiaRoutingKey: String?, body: Mono<Resource>, exchange: ServerWebExchange): Mono<ResponseEntity<Resource>> {
        // Content-Type is read through HttpUtils.header with application/octet-stream as its third
        // argument. The response echoes the dispatcher's content type and raw payload with status
        // 200.
        return send(context, commandName, obreLiaPayloadType, obreLiaPayloadRevision, obreLiaPriority, obreLiaRoutingKey, HttpUtils.header(exchange, HEADER_CONTENT_TYPE, "application/octet-stream"), body)
            .map {
                ResponseEntity.ok()
                    .header(HEADER_CONTENT_TYPE, it.contentType())
                    .body(it.payloadData())
            }
    }

    override fun sendCommandMessage(context: String, commandMessage: Mono<CommandMessage>, exchange: ServerWebExchange): Mono<ResponseEntity<CommandResponseMessage>> {
        return send(context, commandMessage).map { ResponseEntity.ok(it) }
    }

    private fun send(context: String, commandName: String, payloadType: String?, payloadRevision: String?, priority: Int?, obreLiaRoutingKey: String?, contentType: String, body: Mono<Resource>): Mono<CommandResponse> {
        // If the body Mono completes empty, no request is built or dispatched, and the endpoint
        // yields an empty Mono instead of a response entity. The null argument is the metadata,
        // which becomes an empty map.
        return body.map { HttpCommandRequest(context, commandName, priority, obreLiaRoutingKey, contentType, payloadType, payloadRevision, null, it) }
            .flatMap { it.withTokenIfAuthIsEnabled(synapseProperties) }
            .flatMap { commandDispatcher.request(it) }
            .name(METRIC_COMMANDS_DISPATCH).tag(METRIC_TAG_CONTEXT, context).tag(METRIC_TAG_COMMAND_NAME, commandName)
            .metrics()
    }

    private fun send(context: String, commandMessage: Mono<CommandMessage>): Mono<CommandResponseMessage> {
        return commandMessage.flatMap {
            val bytes = it.payload.asBytes()
            // No Content-Type header is read on this path; the type is derived from the payload
            // bytes.
            val contentType = HttpUtils.deriveContentType(bytes)

            HttpCommandRequest(context, it.name, it.priority, it.routingKey, contentType, it.payloadType, it.payloadRevision, it.metaData, ByteArrayResource(bytes))
                .withTokenIfAuthIsEnabled(synapseProperties)
                .flatMap { request -> commandDispatcher.request(request) }
                .map { commandResponse ->
                    CommandResponseMessage().apply {
                        // The payload is returned as JSON here, not as the raw bytes that
                        // sendCommand returns.
                        payload = commandResponse.payloadData().asJson()
                        id = commandResponse.id()
                        metaData = commandResponse.metaData()
                        payloadType = commandResponse.payloadType()
                        payloadRevision = commandResponse.payloadRevision()
                    }
                }
                .name(METRIC_COMMANDS_DISPATCH).tag(METRIC_TAG_CONTEXT, context).tag(METRIC_TAG_COMMAND_NAME, it.name)
                .metrics()
        }
    }

    /**
     * Immutable apart from authenticationToken, which starts null and can be assigned later.
     * Nullable inputs are normalised so that only payloadRevision and authenticationToken can
     * return null.
     */
    private class HttpCommandRequest(private val context: String,
                             private val commandName: String, priority: Int?, routingKey: String?, private val contentType: String, payloadType: String?, private val payloadRevision: String?, metaData: Map<String, String>?, private val resource: Resource): CommandRequest {

        private val priority: Int = priority ?: 0
        /**
         * A missing routing key gets a fresh random UUID, so two keyless calls of the same command
         * get different keys.
         */
        private val routingKey = routingKey ?: UUID.randomUUID().toString()

        /**
         * Without a payload type the command name is used; for example, command CreateOrder with
         * no type reports payloadType CreateOrder.
         */
        private val payloadType = payloadType ?: commandName
        private val metaData: Map<String, String> = metaData ?: emptyMap()

        override var authenticationToken: String? = null

        override fun commandName(): String {
            return commandName
        }

        override fun payloadData(): Resource {
            return resource
        }

        override fun payloadType(): String {
            return payloadType
        }

        override fun payloadRevision(): String? {
            return payloadRevision
        }

        override fun routingKey(): String {
            return routingKey
        }

        override fun contentType(): String {
            return contentType
        }

        override fun context(): String {
            return context
        }

        override fun priority(): Int {
            return priority
        }

        override fun metaData(): Map<String, String> {
            return metaData
        }
    }
}
