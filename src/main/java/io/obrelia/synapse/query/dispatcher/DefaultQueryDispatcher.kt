/*
 * Sends a query to Axon Server and turns the first answer into one reactive response. query builds
 * a client identity from the request context, the configured client id and component name, and the
 * caller's token. The channel provider maps that identity to a query channel. The request is
 * converted by map() into a gRPC query, and the result stream's availability callback completes
 * the Mono. It completes with the first response, with an error, or empty if the stream has
 * closed. SimpleQueryResponse adapts the gRPC response to the module's own response interface.
 */
package io.obrelia.synapse.query.dispatcher

import com.google.protobuf.ByteString
import io.obrelia.axonserver.connector.ResultStream
import io.obrelia.axonserver.connector.query.QueryChannel
import io.obrelia.axonserver.grpc.ProcessingKey
import io.obrelia.axonserver.grpc.query.QueryResponse as GrpcQueryResponse
import io.obrelia.synapse.AxonServerConnectionManager
import io.obrelia.synapse.ClientIdentification
import io.obrelia.synapse.IdentifierFactory
import io.obrelia.synapse.config.SynapseProperties
import io.obrelia.synapse.exception.ErrorCode
import io.obrelia.synapse.exception.MessagingException
import io.obrelia.synapse.query.QueryResponseCardinality
import io.obrelia.synapse.utils.deriveContentType
import io.obrelia.synapse.utils.grpcQueryRequest
import io.obrelia.synapse.utils.grpcSerializedObject
import io.obrelia.synapse.utils.mapMetaData
import io.obrelia.synapse.utils.metadataNumberValue
import io.obrelia.synapse.utils.metadataTextValue
import io.obrelia.synapse.utils.processingInstruction
import java.util.function.Function
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.core.io.ByteArrayResource
import org.springframework.core.io.Resource
import org.springframework.stereotype.Component
import reactor.core.publisher.Mono
import reactor.core.publisher.MonoSink

@Component
class DefaultQueryDispatcher(
    private val queryChannelProvider: Function<ClientIdentification, QueryChannel>,
    private val identifierFactory: IdentifierFactory,
    private val synapseProperties: SynapseProperties
) : QueryDispatcher {

    /**
     * The Spring-injected constructor turns the connection manager into the channel provider
     * function that the primary constructor accepts.
     */
    @Autowired
    constructor(
        axonServerConnectionManager: AxonServerConnectionManager,
        identifierFactory: IdentifierFactory,
        synapseProperties: SynapseProperties
    ) : this(
        { clientIdentification -> axonServerConnectionManager.queryChannel(clientIdentification) },
        identifierFactory,
        synapseProperties
    )

    override fun query(request: QueryRequest): Mono<QueryResponse> {
        // Mono.create runs this block on each subscription, so nothing is sent before subscribing,
        // and each subscriber sends the query again.
        return Mono.create { sink ->
            queryChannelProvider
                .apply(ClientIdentification(request.context(), synapseProperties.clientId, synapseProperties.clientComponentName, request.authenticationToken))
                .query(request.map())
                .apply {
                    // Only the first signal given to a MonoSink takes effect, so a later callback
                    // cannot change the result.
                    onAvailable { nextResponseAvailable(this, sink) }
                }
        }
    }

    private fun nextResponseAvailable(
        resultStream: ResultStream<GrpcQueryResponse>,
        sink: MonoSink<QueryResponse>
    ) {
        // A closed stream completes the Mono empty instead of failing it.
        if (resultStream.isClosed) {
            sink.success()
            return
        }
        // peek reads the head response without removing it from the stream.
        val result = resultStream.peek()
        result.errorCode.apply {
            // A blank error code means success. Otherwise the code is looked up through
            // ErrorCode.find and raised together with the server's error message.
            if (isNotBlank()) {
                sink.error(MessagingException(ErrorCode.find(this), result.errorMessage.message))
                return
            }
        }
        sink.success(SimpleQueryResponse(result))
    }

    /**
     * Reads from the wrapped gRPC response on each call; payloadData copies the bytes every time
     * it is called.
     */
    private class SimpleQueryResponse(private val result: GrpcQueryResponse) : io.obrelia.synapse.query.dispatcher.QueryResponse {

        override fun payloadData(): Resource {
            return ByteArrayResource(result.payload.data.toByteArray())
        }

        override fun contentType(): String {
            return deriveContentType(result.metaDataMap, result.payload.data)
        }

        override fun id(): String = result.messageIdentifier

        override fun metaData(): Map<String, String> {
            return result.metaDataMap.mapMetaData()
        }

        override fun payloadType(): String? {
            // A missing payload and a blank type both become null, so callers test a single case.
            return if (result.hasPayload()) result.payload.type.takeIf(String::isNotBlank) else null
        }

        override fun payloadRevision(): String? {
            return if (result.hasPayload()) result.payload.revision.takeIf(String::isNotBlank) else null
        }
    }

    private fun QueryRequest.map() = grpcQueryRequest {
        // Each send gets a fresh message identifier.
        messageIdentifier = identifierFactory()
        clientId = synapseProperties.clientId
        componentName = synapseProperties.clientComponentName
        payload = grpcSerializedObject {
            type = payloadType()
            // Reads the whole payload stream into memory, and closes it, before sending.
            data = payloadData().inputStream.use { ByteString.readFrom(it) }
            // Protobuf string fields cannot hold null, so an absent revision is sent as "".
            revision = payloadRevision().orEmpty()
        }
        query = name()
        // The request content type is used when no response-type encoding is given. For example,
        // MULTIPLE with "com.x.Dto" and application/json yields type MultipleInstancesResponseType
        // and the JSON body shown in QueryResponseCardinality.
        responseType = responseType(responseCardinality(), responseType().orEmpty(), responseTypeEncoding() ?: contentType())
        // Tells the server how many results to gather, taken from numberOfResponders.
        addProcessingInstructions(processingInstruction(ProcessingKey.NR_OF_RESULTS, metadataNumberValue(numberOfResponders().toLong())))
        // The handler reads the content type and the caller's metadata from the query's metadata.
        putMetaData("Content-Type", contentType().metadataTextValue())
        // Caller metadata is written after Content-Type, so a caller key with that same name
        // replaces it.
        metaData().forEach { (key, value) ->
            putMetaData(key, value.metadataTextValue())
        }
    }

    private fun responseType(responseCardinality: QueryResponseCardinality, responseType: String, encoding: String) =
        grpcSerializedObject {
            type = responseCardinality.type()
            data = ByteString.copyFromUtf8(responseCardinality.expectedResponseType(responseType, encoding))
        }
}
