package io.obrelia.synapse.connector

import io.obrelia.axonserver.connector.event.AggregateEventStream
import io.obrelia.axonserver.connector.event.AppendEventsTransaction
import io.obrelia.axonserver.connector.event.EventChannel
import io.obrelia.axonserver.connector.event.EventStream
import io.obrelia.axonserver.grpc.InstructionAck
import io.obrelia.axonserver.grpc.event.Confirmation
import io.obrelia.axonserver.grpc.event.Event
import org.slf4j.LoggerFactory
import java.time.Instant
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

/**
 * Decorator for the [EventChannel] that tracks usage in Synapse.
 * If a [SynapseEventChannel] hasn't seen any usage for longer than [SynapseConfiguration.expirationThreshold],
 * the channel is considered idle.
 * An expired channel can be garbage collected at that time.
 *
 * @param delegate The [EventChannel] instance to delegate to.
 *
 * @see EventChannel
 */
internal class SynapseEventChannel(val delegate: EventChannel) : EventChannel {

    internal val eventStreams: CopyOnWriteArraySet<EventStream> = CopyOnWriteArraySet()
    internal val aggregateEventStreams: CopyOnWriteArraySet<AggregateEventStream> = CopyOnWriteArraySet()
    /**
     * NEVER marks a channel that has not appended events, which switches idle() from time-based to
     * stream-based.
     */
    private val lastRequest: AtomicLong = AtomicLong(NEVER)

    companion object {

        private val logger = LoggerFactory.getLogger(SynapseEventChannel::class.java)
        private const val NEVER = Long.MIN_VALUE

    }

    /**
     * Returns whether this service is idle at the moment.
     * This means the channel has not received any requests within the time set in
     * [SynapseConfiguration.expirationThreshold].
     * In other words, when the last request is longer than (now - inactivityTimeout) ago.
     * A channel that never published events is idle once all of its opened streams are closed.
     *
     * @param inactivityTimeout The maximum time, in milliseconds, after which a channel is considered inactive
     */
    fun idle(inactivityTimeout: Long): Boolean {
        // Once any append is seen, only the timeout decides idleness and open streams are ignored.
        val channelPublishesEvents = lastRequest.get() > NEVER
        if (channelPublishesEvents) {
            // Example: last append at 10000 ms, timeout 5000 ms; idle once the clock passes 15000
            // ms.
            return lastRequest.get() < (System.currentTimeMillis() - inactivityTimeout)
        }
        // An empty set or a set of only closed streams falls through to the aggregate-stream
        // check.
        if (eventStreams.isNotEmpty() && !eventStreams.all(EventStream::isClosed)) {
            return false
        }
        // An aggregate stream stays in the set until its wrapper sees it end, close or be cancelled;
        // hasNext() is not asked here, as it may block and race with the stream's reader.
        return aggregateEventStreams.isEmpty()
    }

    override fun appendEvents(vararg events: Event?): CompletableFuture<Confirmation> {
        // max keeps the stored time from moving backwards when concurrent appends read the clock
        // out of order.
        lastRequest.updateAndGet { max(it, System.currentTimeMillis()) }
        return delegate.appendEvents(*events)
    }

    /**
     * Snapshots, schedules and transactions do not refresh the last request time.
     */
    override fun appendSnapshot(snapshot: Event?): CompletableFuture<Confirmation> = delegate.appendSnapshot(snapshot)

    override fun cancelSchedule(token: String?): CompletableFuture<InstructionAck> = delegate.cancelSchedule(token)

    override fun findHighestSequence(aggregateIdentifier: String?): CompletableFuture<Long> =
        delegate.findHighestSequence(aggregateIdentifier)

    override fun getFirstToken(): CompletableFuture<Long> = delegate.getFirstToken()

    override fun getLastToken(): CompletableFuture<Long> = delegate.getLastToken()

    override fun getTokenAt(instant: Long): CompletableFuture<Long> = delegate.getTokenAt(instant)

    override fun loadSnapshots(
        aggregateIdentifier: String?,
        allowSnapshots: Long,
        initialSequence: Long,
        maxSequence: Int
    ): AggregateEventStream = delegate.loadSnapshots(aggregateIdentifier, allowSnapshots, initialSequence, maxSequence)

    /**
     * These overloads return undecorated streams that are not tracked and never keep the channel
     * from being idle.
     */
    override fun openAggregateStream(
        aggregateIdentifier: String?,
        allowSnapshots: Boolean
    ): AggregateEventStream = delegate.openAggregateStream(aggregateIdentifier, allowSnapshots)

    override fun openAggregateStream(
        aggregateIdentifier: String?,
        minSequenceNumber: Long,
        initialToken: Long
    ): AggregateEventStream =
        delegate.openAggregateStream(aggregateIdentifier, minSequenceNumber, initialToken)

    override fun reschedule(
        token: String?,
        instant: Instant?,
        event: Event?
    ): CompletableFuture<String> = delegate.reschedule(token, instant, event)

    override fun scheduleEvent(instant: Instant?, event: Event?): CompletableFuture<String> =
        delegate.scheduleEvent(instant, event)

    override fun startAppendEventsTransaction(): AppendEventsTransaction = delegate.startAppendEventsTransaction()

    override fun openStream(
        token: Long,
        bufferSize: Int,
        refillBatch: Int,
        forceReadFromLeader: Boolean
    ): EventStream {
        val stream = delegate.openStream(token, bufferSize, refillBatch, forceReadFromLeader)
        // The raw delegate stream is stored so idle() reads its own closed state, not the
        // wrapper's.
        eventStreams.add(stream)
        // The wrapper removes the stream from the set on close, so the set holds only streams not
        // yet closed by the caller.
        return SynapseEventStream(stream) {
            eventStreams.remove(stream)
        }
    }

    override fun openAggregateStream(aggregateIdentifier: String): AggregateEventStream {
        val stream = delegate.openAggregateStream(aggregateIdentifier)
        aggregateEventStreams.add(stream)
        // Same tracking as openStream, for aggregate streams opened by identifier only.
        return SynapseAggregateEventStream(stream) {
            aggregateEventStreams.remove(stream)
        }
    }

}
