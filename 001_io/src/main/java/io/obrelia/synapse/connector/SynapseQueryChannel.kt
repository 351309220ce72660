/*
 * Wraps a QueryChannel and forwards every call, while counting handlers registered through it and
 * stamping the time of each query. idle treats the channel as unused only when no handler is
 * registered and no query has been sent within the timeout.
 */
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

class SynapseQueryChannel(private val delegate: QueryChannel) : QueryChannel {

    /**
     * Counts only registrations made through this wrapper.
     */
    private val handlerCount = AtomicInteger()

    private val lastRequest = AtomicLong(System.currentTimeMillis())

    override fun prepareDisconnect(): CompletableFuture<Void> = delegate.prepareDisconnect()

    override fun query(query: QueryRequest?): ResultStream<QueryResponse?> {
        lastRequest.set(System.currentTimeMillis())
        return delegate.query(query)
    }

    override fun registerQueryHandler(handler: QueryHandler?, vararg queryTypes: QueryDefinition?): Registration {
        val registration = delegate.registerQueryHandler(handler, *queryTypes)
        // Incremented after the delegate registers, so a failed registration leaves the count
        // unchanged.
        handlerCount.incrementAndGet()
        // The returned Registration lowers the count before cancelling the delegate's
        // registration.
        return Registration {
            handlerCount.decrementAndGet()
            registration.cancel()
        }
    }

    override fun subscriptionQuery(
        request: QueryRequest?,
        payload: SerializedObject?,
        bufferSize: Int,
        refillBatch: Int
    ): SubscriptionQueryResult = delegate.subscriptionQuery(request, payload, bufferSize, refillBatch)

    /**
     * subscriptionQuery does not stamp activity, so only plain queries and registered handlers
     * count as use.
     */
    fun idle(inactivityTimeout: Long): Boolean = handlerCount.get() == 0 && lastRequest.get() < System.currentTimeMillis() - inactivityTimeout
}
