/*
 * Opens an event stream from Axon Server for a client, starting at a given token and using the
 * configured buffer size.
 */
package io.obrelia.synapse.event.handler

import io.obrelia.axonserver.connector.event.EventStream
import io.obrelia.synapse.AxonServerConnectionManager
import io.obrelia.synapse.ClientIdentification
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Component

@Component
class AxonServerEventStreamProvider(
    private val connectionManager: AxonServerConnectionManager,
    private val eventStreamingProperties: EventStreamingProperties,
) : EventStreamProvider {

    private val logger = LoggerFactory.getLogger(AxonServerEventStreamProvider::class.java)

    override fun openStream(
        clientIdentification: ClientIdentification,
        token: Long,
    ): EventStream {
        val eventChannel = connectionManager.eventChannel(clientIdentification)
        // For example, a token of -5 is replaced by the channel's last token, while -1 and above
        // pass through unchanged; get() blocks until the last token is known.
        var effectiveToken = token
        // tokens below -1 mean: start from the head of the event store
        if (token < -1L) {
            effectiveToken = eventChannel.lastToken.get()
        }
        logger.info("{}: open stream from {}", clientIdentification, effectiveToken)
        return eventChannel.openStream(effectiveToken, eventStreamingProperties.bufferSize)
    }

}
