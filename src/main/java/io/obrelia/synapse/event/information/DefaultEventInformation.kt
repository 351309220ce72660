/*
 * Answers event store information requests by resolving an event channel for the request's
 * context, client identity and token, then reading the channel's first and last tokens together.
 * Channel lookup goes through an injected function, which the autowired constructor builds from
 * the connection manager. The reported first token is the channel's first token plus one; the last
 * token is passed through unchanged.
 */
package io.obrelia.synapse.event.information

import io.obrelia.axonserver.connector.event.EventChannel
import io.obrelia.synapse.AxonServerConnectionManager
import io.obrelia.synapse.ClientIdentification
import io.obrelia.synapse.config.SynapseProperties

import java.util.function.Function

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

import reactor.core.publisher.Mono

@Component
open class DefaultEventInformation(
    private val eventChannelProvider: Function<ClientIdentification, EventChannel>,
    private val synapseProperties: SynapseProperties
) : EventInformation {

    @Autowired
    constructor(
        connectionManager: AxonServerConnectionManager,
        synapseProperties: SynapseProperties
    ) : this({
        // Each call asks the connection manager for a channel matching the given identification.
        clientIdentification -> connectionManager.eventChannel(clientIdentification)
        }, synapseProperties)

    /**
     * The lambda inside Mono.create runs once for each subscription, so every subscriber resolves
     * its own channel.
     */
    override fun information(request: EventStoreInformationRequest): Mono<EventStoreInformation> =
        Mono.create<EventChannel> { sink ->
            try {
                val context = request.context()
                val clientId = synapseProperties.clientId
                val eventChannel = eventChannelProvider.apply(ClientIdentification(context, clientId, synapseProperties.clientComponentName,  request.authenticationToken))
                sink.success(eventChannel);
            } catch (ex: Exception) {
                sink.error(ex);
            }
        }
            .flatMap { eventChannel ->
                Mono.fromFuture { eventChannel.firstToken }
                    .zipWith(Mono.fromFuture { eventChannel.lastToken })
                    .map { EventStoreInformationImpl(it.t1 + 1, it.t2) }
            }

    inner class EventStoreInformationImpl(
        private val firstEventToken: Long,
        private val lastEventToken: Long
    ): EventStoreInformation {
        override fun firstEventToken(): Long = firstEventToken

        override fun lastEventToken(): Long = lastEventToken
    }
}
