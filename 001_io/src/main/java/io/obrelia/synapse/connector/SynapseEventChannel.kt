/*
 * Wraps an EventChannel so that every call is forwarded to the delegate, while recording enough
 * activity to judge whether the channel is idle. The one-argument openAggregateStream and
 * appendEvents refresh a shared last-request timestamp. openStream records each stream it opens in
 * a concurrent set and returns it wrapped in a SynapseEventStream, whose callback removes it from
 * the set. idle reads both pieces of state, and the other calls pass straight through without
 * touching them.
 */
package io.obrelia.synapse.connector

import io.obrelia.axonserver.connector.event.AggregateEventStream
import io.obrelia.axonserver.connector.event.AppendEventsTransaction
import io.obrelia.axonserver.connector.event.EventChannel
import io.obrelia.axonserver.connector.event.EventStream
import io.obrelia.axonserver.grpc.InstructionAck
import io.obrelia.axonserver.grpc.event.Confirmation
import io.obrelia.axonserver.grpc.event.Event
import java.time.Instant
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicLong

class SynapseEventChannel(private val delegate: EventChannel) : EventChannel {

    /**
     * Epoch milliseconds, starting at construction time, so a new channel is not idle until the
     * timeout has elapsed once.
     */
    private val lastRequest = AtomicLong(System.currentTimeMillis())
    /**
     * Holds the delegate's raw streams rather than the wrappers, and copy-on-write lets idle
     * iterate while other threads add or remove streams.
     */
    internal val streams = CopyOnWriteArraySet<EventStream>()

    override fun appendSnapshot(snapshot: Event?): CompletableFuture<Confirmation> = delegate.appendSnapshot(snapshot)

    override fun cancelSchedule(token: String?): CompletableFuture<InstructionAck> = delegate.cancelSchedule(token)


    override fun appendEvents(vararg events: Event?): CompletableFuture<Confirmation?> {
        lastRequest.set(System.currentTimeMillis())
        return delegate.appendEvents(*events)
    }

    override fun findHighestSequence(aggregateIdentifier: String?): CompletableFuture<Long> =
        delegate.findHighestSequence(aggregateIdentifier)

    override fun getFirstToken(): CompletableFuture<Long> = delegate.firstToken

    override fun getLastToken(): CompletableFuture<Long> = delegate.lastToken

    override fun getTokenAt(timestamp: Long): CompletableFuture<Long> = delegate.getTokenAt(timestamp)

    override fun loadSnapshots(aggregateIdentifier: String?, minSequence: Long, maxSequence: Long, batchSize: Int): AggregateEventStream =
        delegate.loadSnapshots(aggregateIdentifier,minSequence,maxSequence, batchSize)

    /**
     * Only this overload stamps activity, so opening an aggregate stream through the other
     * overloads does not keep the channel busy.
     */
    override fun openAggregateStream(aggregateIdentifier: String?): AggregateEventStream {
        lastRequest.set(System.currentTimeMillis())
        return delegate.openAggregateStream(aggregateIdentifier)
    }

    override fun openAggregateStream(aggregateIdentifier: String?, allowSnapshots: Boolean): AggregateEventStream =
        delegate.openAggregateStream(aggregateIdentifier, allowSnapshots)

    override fun openAggregateStream(
        aggregateIdentifier: String?,
        minSequence: Long,
        maxSequence: Long
    ): AggregateEventStream = delegate.openAggregateStream(aggregateIdentifier, minSequence, maxSequence)

    override fun openStream(
        token: Long,
        bufferSize: Int,
        refillBatch: Int,
        forceReadFromLeader: Boolean
    ): EventStream {
        val eventStream = delegate.openStream(token, bufferSize, refillBatch, forceReadFromLeader)
        // Registered before wrapping; the removal callback must use this same raw object, because
        // that is what the set contains.
        streams.add(eventStream)
        return SynapseEventStream(eventStream) {
            streams.remove(eventStream)
        }
    }

    override fun reschedule(token: String?, scheduleAt: Instant?, event: Event?): CompletableFuture<String> =
        delegate.reschedule(token, scheduleAt, event)

    override fun scheduleEvent(scheduleAt: Instant?, event: Event?): CompletableFuture<String> =
        delegate.scheduleEvent(scheduleAt, event)

    override fun startAppendEventsTransaction(): AppendEventsTransaction = delegate.startAppendEventsTransaction()

    /**
     * Example: with a timeout of 60000, a last request at 1000 and now at 62000, 1000 < 2000 is
     * true, so the channel is idle only if every tracked stream reports closed; closed streams
     * still left in the set do not block this, and a request exactly at the boundary is not idle.
     */
    fun idle(inactivityTimeout: Long) = streams.none { !it.isClosed } && lastRequest.get() < System.currentTimeMillis() - inactivityTimeout

}
