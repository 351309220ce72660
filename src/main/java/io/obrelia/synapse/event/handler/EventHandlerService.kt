/*
 * Runs one coroutine per enabled event subscription. Each coroutine reads events from a stream,
 * groups them into batches, forwards the matching ones to an executor and saves the next token in
 * storage. Spring run, stop and update request events drive start and stop. Running handlers are
 * held in a concurrent map by subscription id, and each one pairs its stream with its job so that
 * closing it ends both. Starting a handler first loads authentication, then opens the stream and
 * launches the flow on a fixed thread pool. Failures other than not-found and gRPC status errors
 * disable the subscription and are rethrown.
 */
package io.obrelia.synapse.event.handler

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.produceIn
import io.obrelia.axonserver.connector.ResultStreamPublisher
import io.obrelia.axonserver.connector.event.EventStream
import io.obrelia.axonserver.grpc.event.Event
import io.obrelia.synapse.ClientIdentification
import io.obrelia.synapse.EventExecutorFactory
import io.obrelia.synapse.HandlerHasStoppedEvent
import io.obrelia.synapse.HandlerRunRequestedEvent
import io.obrelia.synapse.HandlerStopRequestedEvent
import io.obrelia.synapse.HandlerUpdateRequestedEvent
import io.obrelia.synapse.base.ClientAuthentication
import io.obrelia.synapse.base.EventSubscription
import io.obrelia.synapse.base.TokenServerAuthenticationBase
import io.obrelia.synapse.exception.SubscriptionNotFoundException
import io.obrelia.synapse.security.AuthenticationStorageHelper
import io.obrelia.synapse.security.MaybeAuthenticatedSubscription
import io.obrelia.synapse.storage.EventSubscriptionStorage
import io.obrelia.synapse.subscribeAnd
import io.github.resilience4j.circuitbreaker.CircuitBreakerRegistry
import io.github.resilience4j.kotlin.circuitbreaker.circuitBreaker
import io.github.resilience4j.kotlin.retry.retry
import io.github.resilience4j.retry.RetryRegistry
import io.grpc.StatusRuntimeException
import java.io.Closeable
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.annotation.PreDestroy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.reactive.asFlow
import kotlinx.coroutines.reactor.awaitSingleOrNull
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.SmartLifecycle
import org.springframework.context.event.EventListener
import org.springframework.stereotype.Component
import reactor.core.publisher.Mono

/**
 * Groups upstream items into lists of at most maxChunkSize without waiting for a list to fill. It
 * suspends only for the first item of a chunk, then takes whatever is already buffered. Upstream
 * is collected concurrently into a channel buffered to maxChunkSize. For example, with size 3 and
 * two items waiting, a chunk of two is emitted at once.
 */
private fun <T> Flow<T>.bufferedChunks(maxChunkSize: Int): Flow<List<T>> {
    // Sizes below one are rejected with IllegalArgumentException.
    require(maxChunkSize >= 1)
    return flow {
        coroutineScope {
            val upstreamChannel = buffer(maxChunkSize).produceIn(this)
            while (true) {
                val bufferChunks = ArrayList<T>(maxChunkSize)
                // Suspends until an item arrives. Once the channel is closed after upstream
                // completes, getOrNull gives null, the loop breaks and the flow completes.
                bufferChunks.add(upstreamChannel.receiveCatching().getOrNull() ?: break)
                while (bufferChunks.size < maxChunkSize) {
                    // tryReceive never suspends, so the chunk stops growing as soon as the channel
                    // is momentarily empty.
                    bufferChunks.add(upstreamChannel.tryReceive().getOrNull() ?: break)
                }
                emit(bufferChunks)
            }
        }
    }
}

/**
 * The handler pool size comes from event.handler.threads and is 8 when that property is unset.
 */
@Component
class EventHandlerService(
    private val eventStreamProvider: EventStreamProvider,
    val subscriptionStorage: EventSubscriptionStorage,
    private val executorFactory: EventExecutorFactory,
    private val retryRegistry: RetryRegistry,
    val circuitBreakerRegistry: CircuitBreakerRegistry,
    @Value("\${event.handler.threads:8}") private val dispatcherThreadCount: Int,
    private val authenticationStorageHelper: AuthenticationStorageHelper,
    private val publisher: ApplicationEventPublisher,
) : SmartLifecycle {

    companion object {
        val logger: Logger = LoggerFactory.getLogger(EventHandlerService::class.java)
    }

    /**
     * Keyed by subscription id. An entry here means a handler is active, which the run request
     * checks to avoid a second start and the error path checks before disabling.
     */
    private val handlers: MutableMap<String, Handler> = ConcurrentHashMap()
    /**
     * All handler coroutines run on this fixed pool, which destroy closes.
     */
    private val eventHandlerCoroutineDispatcher =
        Executors.newFixedThreadPool(dispatcherThreadCount).asCoroutineDispatcher()
    /**
     * A supervisor job, so a handler that fails ends only its own coroutine and not every other
     * handler's.
     */
    private val coroutineScope = CoroutineScope(eventHandlerCoroutineDispatcher + SupervisorJob())
    /**
     * Set by start, cleared by stop, and also set after each successful handler start.
     */
    private val running = AtomicBoolean()

    /**
     * The pool's threads are no daemons, so the pool is shut down when the service is destroyed.
     */
    @PreDestroy
    fun destroy() = eventHandlerCoroutineDispatcher.close()

    /**
     * Stops any running handler for the id and starts a new one only if the subscription is
     * enabled, so an update that disables a subscription just stops it.
     */
    private fun updateEventHandler(subscription: EventSubscription) {
        logger.debug("UpdateEventHandler: " + subscription.id())
        stopEventHandler(subscription.id())
        if (subscription.enabled()) {
            startEventHandler(subscription)
        }
    }

    /**
     * Does nothing when no handler is registered. Because the removal is atomic, a concurrent
     * second stop finds nothing and does not publish HandlerHasStoppedEvent twice.
     */
    private fun stopEventHandler(id: String) {
        val removed = handlers.remove(id)
        if (removed != null) {
            removed.close()
            publisher.publishEvent(HandlerHasStoppedEvent(io.obrelia.synapse.Handler(id)))
        }
    }

    /**
     * Starts a handler only if the stored subscription is enabled and not already in handlers.
     * Authentication is loaded here, and the result goes straight to the authenticated
     * startEventHandler overload, with failures sent to actOnHandlerStartFailure.
     */
    @EventListener
    fun on(event: HandlerRunRequestedEvent) {
        subscriptionStorage.find(event.handler.id)
            .filter { it.enabled() }
            .filter { !handlers.containsKey(it.id()) }
            .flatMap {
                authenticationStorageHelper.retrieveAuthentication(
                    it,
                )
            }
            .subscribeAnd(
                ::startEventHandler,
                { actOnHandlerStartFailure(event.handler.id, it) },
            )
    }

    @EventListener
    fun on(event: HandlerStopRequestedEvent) {
        stopEventHandler(event.handler.id)
    }

    /**
     * Restarts the handler from the subscription as currently stored, not from the event's
     * contents.
     */
    @EventListener
    fun on(event: HandlerUpdateRequestedEvent) {
        logger.debug("Changing event handler: {}", event.handler)
        subscriptionStorage.find(event.handler.id)
            .subscribe { updateEventHandler(it) }
    }

    override fun start() {
        running.set(true)
    }

    /**
     * Closes every handler, so both streams and jobs end, before the scope is cancelled. Clearing
     * the map leaves no closed handler registered.
     */
    override fun stop() {
        handlers.values.forEach { it.close() }
        handlers.clear()
        coroutineScope.cancel()
        running.set(false)
    }

    override fun isRunning(): Boolean {
        return running.get()
    }

    /**
     * Entry point for a bare subscription: it loads authentication, then calls the overload taking
     * MaybeAuthenticatedSubscription. The trailing block sets running to true, and errors go to
     * the failure path.
     */
    private fun startEventHandler(subscription: EventSubscription) {
        logger.debug("Starting event handler, loading authentication: " + subscription.id())
        Mono.just(subscription)
            .flatMap {
                authenticationStorageHelper.retrieveAuthentication(
                    it,
                )
            }
            .subscribeAnd(::startEventHandler, { actOnHandlerStartFailure(subscription.id(), it) }) {
                running.set(
                    true,
                )
            }
    }

    /**
     * A missing subscription is only logged. Any other start failure marks the subscription
     * disabled, so later run requests skip it because the run request filters on enabled.
     */
    private fun actOnHandlerStartFailure(id: String, e: Throwable) {
        if(e is SubscriptionNotFoundException) {
            logger.info("Subscription $id not found")
        } else {
            subscriptionStorage.disabled(id, "Event handler start failed").subscribe()
            logger.error(e.message, e)
        }
    }

    /**
     * Opens the stream, passing the server token in the client identification when one exists. It
     * then builds the executor for the endpoint with client authentication and launches the flow
     * in the shared scope. Only after the handler is put into handlers can a stop or the flow's
     * error path find it.
     */
    private fun startEventHandler(maybeAuthenticatedSubscription: MaybeAuthenticatedSubscription<EventSubscription>,
        subscription: EventSubscription = maybeAuthenticatedSubscription.subscription,
        serverAuth: TokenServerAuthenticationBase? = maybeAuthenticatedSubscription.serverAuthentication,
        clientAuth: ClientAuthentication? = maybeAuthenticatedSubscription.clientAuthentication,) {
        // For a startIndex of 10, the provider is asked for token 9.
        val eventStream =
            eventStreamProvider.openStream(
                ClientIdentification(
                    subscription.context(),
                    subscription.clientId(),
                    subscription.componentName(),
                    serverAuth?.axonServerToken
                ),
                subscription.startIndex() - 1, // stream opens at the token preceding the start index
            )
        val executor = executorFactory.create(subscription.endpoint(), clientAuth)
        val job =
            coroutineScope.launch {
                eventHandlerFlow(
                    subscription,
                    eventStream,
                    executor,
                    subscription.batchSize())
                    .collect()
            }
        handlers[subscription.id()] = Handler(eventStream, job)
    }

    /**
     * Within each chunk, events whose payload type is not in names are skipped, and the stream is
     * asked to exclude their type and revision. Matched events go to the executor in one call,
     * guarded by a circuit breaker per endpoint URL and a retry per subscription id. Each chunk
     * then yields its last event, so progress advances even when every event in the chunk was
     * skipped.
     */
    private fun eventHandlerFlow(
        subscription: EventSubscription,
        eventStream: EventStream,
        executor: EventExecutor,
        batchSize: Int,
    ): Flow<io.obrelia.axonserver.grpc.event.EventWithToken> {

        // ResultStreamPublisher wraps the already opened stream, and asFlow adapts it to a
        // coroutine flow.
        return ResultStreamPublisher { eventStream }.asFlow().bufferedChunks(batchSize)
            .flatMapConcat { chunk ->
                val (forwarded, skipped) = chunk.partition {
                    match(it.event, subscription.names())
                }
                skipped.forEach {
                    // A skipped type is excluded again each time it appears in a chunk.
                    eventStream.excludePayloadType(it.event.payload.type, it.event.payload.revision)
                }
                if (forwarded.isNotEmpty()) {
                    // Collecting here holds the chunk until the executor finishes, so batches are
                    // handled in order and the token advances only after the call succeeds.
                    executor.execute(forwarded.map { EventWithToken(it) })
                        .asFlow()
                        .circuitBreaker(circuitBreakerRegistry.circuitBreaker(subscription.endpoint().url()))
                        .retry(retryRegistry.retry(subscription.id()))
                        .collect()
                }
                // A chunk always holds at least one item, because bufferedChunks adds one before
                // emitting, so last does not throw.
                flowOf(chunk.last())
            }
            .onEach { item ->
                subscriptionStorage.find(subscription.id())
                    .awaitSingleOrNull()
                    ?.let {
                        // Progress is written only while the subscription still exists. For
                        // example, a chunk ending at token 41 stores 42; on restart that becomes
                        // the startIndex, and the stream opens at 41.
                        subscriptionStorage.withNext(subscription.id(), item.token + 1)
                            .awaitSingleOrNull()
                    }
            }
            .catch { e ->
                if (e is SubscriptionNotFoundException) {
                    // These two branches end the flow without disabling the subscription.
                    logger.info("Subscription ${subscription.id()} no longer found.")
                } else if (e is StatusRuntimeException) {
                    // Every StatusRuntimeException takes this branch, whatever its status code.
                    logger.info("Subscription ${subscription.id()} cancelled with StatusRuntimeException with code CANCELLED.")
                } else {
                    logger.warn("Exception in event handler: " + executor, e)
                    // A deliberate stop removes the handler first, so errors raised after a stop
                    // do not disable the subscription.
                    if (handlers.containsKey(subscription.id())) {
                        subscriptionStorage.disabled(subscription.id(), "${Date()}: ${e.message}")
                            .awaitSingleOrNull()
                    }
                    // Rethrowing ends this handler's job with the error, while its entry stays in
                    // handlers.
                    throw e
                }
            }
    }

    /**
     * An empty name set matches every payload type.
     */
    private fun match(event: Event, names: Set<String>): Boolean {
        return names.isEmpty() || names.contains(event.payload.type)
    }


    /**
     * Closes the stream before cancelling the job that reads it.
     */
    private class Handler(private val eventStream: EventStream, private val job: Job) : Closeable {
        override fun close() {
            eventStream.close()
            job.cancel()
        }
    }
}
