package io.obrelia.synapse.connector

import io.obrelia.axonserver.connector.Registration
import io.obrelia.axonserver.connector.ResultStream
import io.obrelia.axonserver.connector.query.QueryChannel
import io.obrelia.axonserver.connector.query.QueryDefinition
import io.obrelia.axonserver.connector.query.QueryHandler
import io.obrelia.axonserver.connector.query.SubscriptionQueryResult
import io.obrelia.axonserver.grpc.SerializedObject
import io.obrelia.axonserver.grpc.query.QueryRequest
import io.obrelia.axonserver.grpc.query.QueryResponse
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Decorator for the [QueryChannel] that tracks usage in Synapse.
 * If a [SynapseQueryChannel] hasn't seen any usage for longer than [SynapseConfiguration.expirationThreshold],
 * the channel is considered idle.
 * An expired channel can be garbage collected at that time.
 *
 * @param delegate The [QueryChannel] instance to delegate to.
 *
 * @see QueryChannel
 */
internal class SynapseQueryChannel(private val delegate: QueryChannel) : QueryChannel {

    /**
     * Count of live query handler registrations; while above zero the channel is never idle.
     */
    private val handlerCount: AtomicInteger = AtomicInteger()
    /**
     * Starts at construction time, so a fresh channel needs a full timeout without queries before
     * it becomes idle.
     */
    private val lastRequest: AtomicLong = AtomicLong(System.currentTimeMillis())

    /**
     * Returns whether this service is idle at the moment.
     * This means the channel has not received any requests within the time set in
     * [SynapseConfiguration.expirationThreshold].
     * In other words, when the last request is longer than (now - inactivityTimeout) ago.
     * Additionally, when there are registered handlers, the service is never considered idle.
     *
     * @param inactivityTimeout The maximum time, in milliseconds, after which a channel is considered inactive
     */
    fun idle(inactivityTimeout: Long): Boolean =
        handlerCount.get() == 0 && lastRequest.get() < (System.currentTimeMillis() - inactivityTimeout)

    override fun prepareDisconnect(): CompletableFuture<Void> = delegate.prepareDisconnect()

    /**
     * Subscription queries pass through without refreshing the last request time.
     */
    override fun subscriptionQuery(
        subscriptionQueryRequest: QueryRequest?,
        resultType: SerializedObject?,
        bufferSize: Int,
        updateBufferSize: Int
    ): SubscriptionQueryResult =
        delegate.subscriptionQuery(subscriptionQueryRequest, resultType, bufferSize, updateBufferSize)

    override fun registerQueryHandler(handler: QueryHandler?, vararg queryTypes: QueryDefinition): Registration {
        // Counted only after the delegate succeeds, so a failed registration is not counted.
        val registration = delegate.registerQueryHandler(handler, *queryTypes)
        handlerCount.incrementAndGet()
        // Each cancel decrements once; the count relies on every registration being cancelled
        // exactly once.
        return Registration {
            handlerCount.decrementAndGet()
            registration.cancel()
        }
    }

    override fun query(query: QueryRequest?): ResultStream<QueryResponse> {
        // Only direct queries count as usage; the time is stamped before the delegate runs, even
        // if the query then fails.
        lastRequest.set(System.currentTimeMillis())
        return delegate.query(query)
    }
}
