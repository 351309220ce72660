/*
 * Sends each CommandRequest to the server over a command channel and turns the reply into a
 * CommandResponse. For each request, a ClientIdentification is built from the request's context
 * and token plus the configured client id and component name. The channel provider maps that
 * identification to a CommandChannel. The request is then converted to a gRPC Command and sent. A
 * reply carrying an error code ends the returned Mono with an error instead of a response.
 */
package io.obrelia.synapse.command.dispatcher.impl

import com.google.protobuf.ByteString
import io.obrelia.axonserver.connector.command.CommandChannel
import io.obrelia.axonserver.grpc.ProcessingKey
import io.obrelia.axonserver.grpc.command.Command
import io.obrelia.synapse.AxonServerConnectionManager
import io.obrelia.synapse.ClientIdentification
import io.obrelia.synapse.IdentifierFactory
import io.obrelia.synapse.command.dispatcher.CommandDispatcher
import io.obrelia.synapse.command.dispatcher.CommandRequest
import io.obrelia.synapse.command.dispatcher.CommandResponse
import io.obrelia.synapse.config.SynapseProperties
import io.obrelia.synapse.exception.ErrorCode
import io.obrelia.synapse.exception.MessagingException
import io.obrelia.synapse.utils.grpcCommand
import io.obrelia.synapse.utils.grpcSerializedObject
import io.obrelia.synapse.utils.metadataNumberValue
import io.obrelia.synapse.utils.metadataTextValue
import io.obrelia.synapse.utils.processingInstruction
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component
import reactor.core.publisher.Mono
import java.util.function.Function

@Component
class DefaultCommandDispatcher(
    private val commandChannelProvider: Function<ClientIdentification, CommandChannel>,
    private val identifierFactory: IdentifierFactory,
    private val synapseProperties: SynapseProperties
) : CommandDispatcher {

    /**
     * Spring injects through this constructor, which resolves channels through the connection
     * manager; the primary constructor accepts any channel provider.
     */
    @Autowired
    constructor(
        axonServerConnectionManager: AxonServerConnectionManager,
        identifierFactory: IdentifierFactory,
        synapseProperties: SynapseProperties
    ) : this(
        {
            axonServerConnectionManager.commandChannel(it)
        },
        identifierFactory,
        synapseProperties
    )

    private val logger = LoggerFactory.getLogger(DefaultCommandDispatcher::class.java)

    /**
     * The supplier runs only on subscription, so channel lookup and command building happen per
     * subscription; an exception there, or a failed future, errors the Mono.
     */
    override fun request(request: CommandRequest): Mono<CommandResponse> =
        Mono.fromFuture {
            commandChannelProvider
                .apply(
                    ClientIdentification(
                        request.context(),
                        synapseProperties.clientId,
                        synapseProperties.clientComponentName,
                        request.authenticationToken
                    )
                ).sendCommand(request.map())
        }.map {
            logger.debug("Received response: {}", it)
            // A non-blank error code marks a failed command: it is thrown as MessagingException
            // with the code resolved by ErrorCode.find, which turns the Mono into an error.
            if (it.errorCode.isNotBlank()) {
                throw MessagingException(ErrorCode.find(it.errorCode), it.errorMessage.message)
            }
            GrpcWrappedCommandResponse(it)
        }

    private fun CommandRequest.map(): Command =
        grpcCommand {
            clientId = synapseProperties.clientId
            componentName = synapseProperties.clientComponentName
            // The identifier factory is called on every conversion, so each send gets its message
            // identifier from a new call.
            messageIdentifier = identifierFactory.invoke()
            name = commandName()
            payload = grpcSerializedObject {
                // Reads the whole payload resource into memory, and closes it.
                data = payloadData().inputStream.use { ByteString.readFrom(it) }
                type = payloadType()
                // A missing revision is sent as an empty string; GrpcWrappedCommandResponse maps a
                // blank revision back to null.
                revision = payloadRevision() ?: ""
            }

            // Content type is put before the request's own metadata, so a request entry keyed
            // Content-Type replaces it.
            putMetaData("Content-Type", contentType().metadataTextValue())

            // Routing key and priority travel as processing instructions, not metadata; priority
            // is widened to Long for the number value.
            addProcessingInstructions(processingInstruction(ProcessingKey.ROUTING_KEY, routingKey().metadataTextValue()))
            addProcessingInstructions(processingInstruction(ProcessingKey.PRIORITY, priority().toLong().metadataNumberValue()))
            metaData().forEach { (key, value) ->
                putMetaData(key, value.metadataTextValue())
            }
        }

}
