/*
 * Passes an aggregate event stream through unchanged, but calls closeCallback when the stream
 * ends, is cancelled, or reports that it is closed. The callback can run more than once, for
 * example when hasNext is called again after it has already returned false.
 */
package io.obrelia.synapse.connector

import io.obrelia.axonserver.connector.event.AggregateEventStream
import io.obrelia.axonserver.connector.impl.StreamClosedException
import io.obrelia.axonserver.grpc.event.Event

class SynapseAggregateEventStream(private val delegate: AggregateEventStream, private val closeCallback: () -> Unit) : AggregateEventStream {
    override fun next(): Event {
        return delegate.next()
    }

    override fun hasNext(): Boolean {
        return try {
            delegate.hasNext().also {
                if(!it) closeCallback()
            }
        } catch (e: StreamClosedException) {
            closeCallback()
            throw e
        }
    }

    override fun cancel() {
        delegate.cancel()
        closeCallback()
    }
}
