/*
 * Publishes event requests to Axon Server. Each publish builds a ClientIdentification from the
 * request's context and authentication token plus the configured client id and component name. It
 * resolves an event channel through the provider function and appends one event or a whole batch.
 * mapToGrpcEvent converts each request to a gRPC Event. The returned Mono carries no value and
 * completes when the append future completes.
 */
package io.obrelia.synapse.event.dispatcher

import io.obrelia.axonserver.connector.event.EventChannel
import io.obrelia.axonserver.grpc.event.Event
import io.obrelia.synapse.AxonServerConnectionManager
import io.obrelia.synapse.ClientIdentification
import io.obrelia.synapse.config.SynapseProperties
import io.obrelia.synapse.utils.grpcEvent
import io.obrelia.synapse.utils.grpcSerializedObject
import io.obrelia.synapse.utils.metadataTextValue
import com.google.protobuf.ByteString
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component
import reactor.core.publisher.Mono
import java.util.function.Function

@Component
class DefaultEventDispatcher internal constructor(
    private val eventChannelProvider: Function<ClientIdentification, EventChannel>,
    private val synapseProperties: SynapseProperties
) : EventDispatcher {

    /**
     * Spring uses this constructor, which resolves channels through the connection manager; the
     * internal constructor accepts any provider function instead.
     */
    @Autowired
    constructor(
        connectionManager: AxonServerConnectionManager,
        synapseProperties: SynapseProperties
    ) : this(
        Function { clientIdentification -> connectionManager.eventChannel(clientIdentification) },
        synapseProperties
    )

    override fun publish(request: EventRequest): Mono<Void> {
        // The channel lookup and append run inside the supplier, so they happen on each
        // subscription rather than when publish is called.
        return Mono.fromFuture {
            val eventChannel = eventChannelProvider.apply(
                ClientIdentification(
                    request.context(),
                    synapseProperties.clientId,
                    synapseProperties.clientComponentName,
                    request.authenticationToken
                )
            )
            eventChannel.appendEvents(request.mapToGrpcEvent())
        }.then()
    }

    override fun publish(requests: ListOfEventRequests): Mono<Void> {
        return Mono.fromFuture {
            // Every request is converted, reading each payload, before the channel is resolved. A
            // payload that fails to read errors the Mono before any event of the batch is
            // appended, and the rest are then sent in one append call.
            val events: Array<Event> = requests.requests().map { it.mapToGrpcEvent() }.toTypedArray()
            eventChannelProvider.apply(
                ClientIdentification(
                    requests.context(),
                    synapseProperties.clientId,
                    synapseProperties.clientComponentName,
                    requests.authenticationToken
                )
            ).appendEvents(*events)
        }.then()
    }

    private fun EventRequest.mapToGrpcEvent(): Event {
        return grpcEvent {
            messageIdentifier = id()
            payload = grpcSerializedObject {
                // A missing type or revision becomes an empty string, and a missing timestamp
                // falls back to the current time in epoch milliseconds.
                type = payloadType() ?: ""
                // The whole payload resource is read into memory, and closed, before the event is
                // built.
                data = payloadData().inputStream.use { ByteString.readFrom(it) }
                revision = payloadRevision() ?: ""
            }
            timestamp = this@mapToGrpcEvent.timestamp()?.toEpochMilli() ?: System.currentTimeMillis()
            // Aggregate type, identifier and sequence number are set only when the request names
            // an aggregate; otherwise they are left unset.
            aggregate()?.let {
                aggregateType = it.type()
                aggregateIdentifier = it.identifier()
                aggregateSequenceNumber = it.sequenceNumber()
            }
            // Each metadata value is wrapped as a text value, and a null map adds no metadata.
            metaData()?.forEach { (k, v) -> putMetaData(k, v.metadataTextValue()) }
        }
    }

}
