/*
 * Passes every EventStream call to the delegate and, on close, also runs a callback, which
 * SynapseEventChannel uses to drop the raw stream from its eventStreams set.
 */
package io.obrelia.synapse.connector

import io.obrelia.axonserver.connector.event.EventStream
import io.obrelia.axonserver.grpc.event.EventWithToken
import java.util.Optional
import java.util.concurrent.TimeUnit

internal class SynapseEventStream(private val delegate: EventStream, private val closeCallback: () -> Unit) : EventStream {

    override fun excludePayloadType(type: String?, revision: String?) = delegate.excludePayloadType(type, revision)

    override fun getError(): Optional<Throwable> = delegate.error

    override fun isClosed(): Boolean = delegate.isClosed

    override fun next(): EventWithToken = delegate.next()

    override fun nextIfAvailable(): EventWithToken? = delegate.nextIfAvailable()

    override fun nextIfAvailable(timeout: Long, unit: TimeUnit?): EventWithToken? =
        delegate.nextIfAvailable(timeout, unit)

    override fun onAvailable(callback: Runnable?) = delegate.onAvailable(callback)

    override fun peek(): EventWithToken? = delegate.peek()

    override fun close() {
        delegate.close()
        // Only this method runs the callback; a stream that closes by itself stays in the set,
        // where idle() still reads its isClosed.
        closeCallback.invoke()
    }
}
