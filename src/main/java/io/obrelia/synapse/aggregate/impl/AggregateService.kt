/*
 * Reads one aggregate's event history from Axon Server and presents each raw event as a
 * DomainEvent. A channel provider turns a ClientIdentification into an EventChannel. That
 * identification is built from the requested context plus the configured client id and component
 * name. The autowired constructor takes the provider from the connection manager, while the
 * primary constructor accepts any provider. Because the work sits inside Flux.fromStream, the
 * channel is only looked up when the Flux is subscribed, and each subscription opens a fresh
 * aggregate stream.
 */
package io.obrelia.synapse.aggregate.impl

import io.obrelia.axonserver.connector.event.EventChannel
import io.obrelia.synapse.AxonServerConnectionManager
import io.obrelia.synapse.ClientIdentification
import io.obrelia.synapse.aggregate.AggregateReader
import io.obrelia.synapse.aggregate.DomainEvent
import io.obrelia.synapse.config.SynapseProperties
import io.obrelia.synapse.event.dispatcher.Aggregate
import io.obrelia.synapse.utils.mapMetaData
import java.time.Instant
import java.util.function.Function
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.core.io.ByteArrayResource
import org.springframework.core.io.Resource
import org.springframework.stereotype.Component
import reactor.core.publisher.Flux

@Component
class AggregateService(
    private val eventChannelProvider: Function<ClientIdentification, EventChannel>,
    private val synapseProperties: SynapseProperties
) :
    AggregateReader {

    @Autowired
    constructor(connectionManager: AxonServerConnectionManager, synapseProperties: SynapseProperties):
            this(
        { connectionManager.eventChannel(it) }, synapseProperties
    )

    override fun aggregateEvents(context: String, aggregateId: String): Flux<DomainEvent> =
        Flux.fromStream {
            val eventChannel = eventChannelProvider.apply(
                ClientIdentification(
                    context,
                    synapseProperties.clientId,
                    synapseProperties.clientComponentName
                )
            )
            eventChannel.openAggregateStream(aggregateId).asStream()
        }
            .map { e ->
                object : DomainEvent {
                    override fun id(): String = e.messageIdentifier
                    // Returns the context that was requested, not a value read from the event.
                    override fun context(): String = context
                    // A new resource is built on every call from the event's payload bytes.
                    override fun payloadData(): Resource = ByteArrayResource(e.payload.data.toByteArray())
                    override fun payloadType(): String = e.payload.type
                    // A blank revision, such as one of only whitespace, is reported as null rather
                    // than as text.
                    override fun payloadRevision(): String? = e.payload.revision.takeIf { it.isNotBlank() }
                    override fun aggregate(): Aggregate = object : Aggregate {
                        override fun identifier(): String = e.aggregateIdentifier
                        override fun type(): String = e.aggregateType
                        override fun sequenceNumber(): Long = e.aggregateSequenceNumber
                    }

                    // The raw timestamp is read as epoch milliseconds; for example, 1000 becomes
                    // one second after the epoch.
                    override fun timestamp(): Instant = Instant.ofEpochMilli(e.timestamp)


                    override fun metaData(): Map<String, String> {
                        return e.metaDataMap.mapMetaData()
                    }

                }
            }

}
