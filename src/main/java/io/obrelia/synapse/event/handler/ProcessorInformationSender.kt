/*
 * Mirrors event subscriptions to Axon Server as bridged event processors over the control channel.
 * Run events look up an enabled subscription, resolve an optional server token, register a
 * processor and store the returned Registration under the handler id. Stop and update events
 * remove and cancel that entry, and an update then registers it again. The map is the shared
 * state: the info supplier reports nothing once an id is missing from it. Coroutine work runs in
 * one scope that stop() cancels.
 */
package io.obrelia.synapse.event.handler

import com.google.common.annotations.VisibleForTesting
import io.obrelia.axonserver.connector.Registration
import io.obrelia.axonserver.connector.control.ControlChannel
import io.obrelia.axonserver.connector.control.ProcessorInstructionHandler
import io.obrelia.axonserver.grpc.control.EventProcessorInfo
import io.obrelia.synapse.AxonServerConnectionManager
import io.obrelia.synapse.ClientIdentification
import io.obrelia.synapse.HandlerRunRequestedEvent
import io.obrelia.synapse.HandlerStopRequestedEvent
import io.obrelia.synapse.HandlerUpdateRequestedEvent
import io.obrelia.synapse.SynapseInstance
import io.obrelia.synapse.base.EventSubscription
import io.obrelia.synapse.storage.EventSubscriptionStorage
import io.obrelia.synapse.storage.ServerAuthenticationStorage
import io.obrelia.synapse.subscribeAnd
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Function
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.reactor.awaitSingleOrNull
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.SmartLifecycle
import org.springframework.context.event.EventListener
import org.springframework.core.annotation.Order
import org.springframework.stereotype.Component

@Component
class ProcessorInformationSender(
    private val controlChannelProvider: Function<ClientIdentification, ControlChannel>,
    private val eventSubscriptionRepository: EventSubscriptionStorage,
    private val authenticationStorage: ServerAuthenticationStorage,
    private val thisSynapse: SynapseInstance
) : SmartLifecycle {

    /**
     * Spring uses this constructor; it binds the provider to connectionManager::controlChannel,
     * while the primary constructor accepts any provider function.
     */
    @Autowired
    constructor(
        connectionManager: AxonServerConnectionManager,
        eventSubscriptionRepository: EventSubscriptionStorage,
        authenticationStorage: ServerAuthenticationStorage,
        thisSynapse: SynapseInstance
    ) : this(
        controlChannelProvider = connectionManager::controlChannel,
        eventSubscriptionRepository,
        authenticationStorage,
        thisSynapse
    )

    companion object {

        private val logger: Logger = LoggerFactory.getLogger(ProcessorInformationSender::class.java)
    }

    /**
     * Handler id to its live registration; the presence of a key is what lets sendProcessorInfo
     * report the processor.
     */
    private val registrationMap = ConcurrentHashMap<String, Registration>()
    /**
     * Never recreated, so after stop() cancels it, later launches are cancelled before their
     * bodies run.
     */
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Default)

    @Volatile
    private var running = false

    override fun start() {
        running = true
    }

    @EventListener
    fun on(event: HandlerRunRequestedEvent) {
        // Only skips ids already stored; two run events arriving before either registration is
        // stored both proceed, and the later put cancels the earlier registration.
        if (!registrationMap.containsKey(event.handler.id)) {
            coroutineScope.launch {
                // Disabled subscriptions are filtered out and never registered, and lookup errors
                // are only logged.
                eventSubscriptionRepository.find(event.handler.id)
                    .filter { it.enabled() }
                    .subscribeAnd(
                        {
                            // Launches in coroutineScope, so cancelling it in stop() also cancels
                            // any publish still in flight. The outer coroutine may have completed
                            // by the time the subscription is found, and a child launched in it
                            // would never run.
                            coroutineScope.launch {
                                publishEventProcessorStatus(it)
                            }
                        },
                        {
                            logger.warn(it.message)
                        }
                    )
            }
        }
    }

    /**
     * Order(0) puts this listener ahead of listeners with higher order values for the same event.
     */
    @Order(0)
    @EventListener
    fun on(event: HandlerStopRequestedEvent) {
        stopSubscription(event.handler.id)
    }

    @EventListener
    fun on(event: HandlerUpdateRequestedEvent) {
        logger.info("Changing event handler: ${event.handler}")
        // Unlike the run handler, this republishes whether or not the subscription is enabled.
        coroutineScope.launch {
            val subscription =
                eventSubscriptionRepository.find(event.handler.id).awaitSingleOrNull()
            // If no subscription is found, the current registration, if any, stays untouched.
            if (subscription != null) {
                republishEventProcessorStatus(subscription)
            }
        }
    }

    private fun stopSubscription(id: String) {
        // remove is atomic per key, so only one caller gets and cancels a given registration; an
        // unknown id does nothing.
        registrationMap.remove(id)?.cancel()?.thenRun { logger.info("Event processor unregistered: $id") }
    }

    @VisibleForTesting
    suspend fun republishEventProcessorStatus(eventSubscription: EventSubscription) {
        // Removing first makes sendProcessorInfo return null for this id until the new
        // registration is stored.
        registrationMap.remove(eventSubscription.id())?.cancel()
        publishEventProcessorStatus(eventSubscription)
    }

    private suspend fun publishEventProcessorStatus(eventSubscription: EventSubscription) {
        // No authentication id, or an id with no stored entry, both yield a null token.
        val axonServerToken = eventSubscription.serverAuthenticationId()?.let {
            authenticationStorage.findById(it).awaitSingleOrNull()?.axonServerToken
        }
        // A control channel is obtained per subscription from its context, client id, component
        // name and token.
        controlChannelProvider.apply(
            ClientIdentification(
                eventSubscription.context(),
                eventSubscription.clientId(),
                eventSubscription.componentName(),
                axonServerToken
            )
        )
            .registerEventProcessor(
                eventSubscription.clientId(),
                { sendProcessorInfo(eventSubscription.id()) },
                SimpleProcessorInstructionHandler(eventSubscription.id())
            )
            .onAck {
                // Logged only once the server acknowledges the registration.
                logger.info("Event processor registered: {}", eventSubscription.id())
            }
            // A registration that another run event made in the meantime is cancelled, not orphaned
            .also { registrationMap.put(eventSubscription.id(), it)?.cancel() }
    }

    /**
     * Supplied to the control channel as the processor info source; it blocks the calling thread
     * and returns null when the id is unregistered or the subscription is gone.
     */
    private fun sendProcessorInfo(id: String): EventProcessorInfo? {
        if (!registrationMap.containsKey(id)) {
            // if we are cancelled, we should not send processor info.
            return null
        }
        logger.debug("Collect processor information for {}", id)
        // Reports a single segment, 0 of 1, always caught up, on one thread. The token position is
        // startIndex - 1, so a startIndex of 100 is reported as 99 and a startIndex of 0 as -1. A
        // missing lastError is sent as an empty string.
        return eventSubscriptionRepository.find(id)
            .map { eventSubscription ->
                EventProcessorInfo.newBuilder()
                    .setIsStreamingProcessor(true)
                    .setMode("Bridged")
                    .setTokenStoreIdentifier(eventSubscription.componentName())
                    .setProcessorName("${eventSubscription.clientId()}@${thisSynapse.id}")
                    .setActiveThreads(1)
                    .setRunning(eventSubscription.enabled())
                    .addSegmentStatus(
                        EventProcessorInfo.SegmentStatus.newBuilder()
                            .setSegmentId(0)
                            .setOnePartOf(1)
                            .setCaughtUp(true)
                            .setTokenPosition(eventSubscription.startIndex() - 1)
                            .setErrorState(eventSubscription.lastError() ?: "")
                            .build()
                    )
                    .build()
            }
            .doOnNext { logger.debug("Sent: {}", it) }
            .block()
    }

    /**
     * Inner, so the instructions can reach the subscription repository.
     */
    inner class SimpleProcessorInstructionHandler(private val id: String) : ProcessorInstructionHandler {

        /**
         * With one reported segment, segment instructions complete exceptionally instead of
         * throwing.
         */
        override fun releaseSegment(segmentId: Int): CompletableFuture<Boolean> {
            return CompletableFuture.failedFuture(UnsupportedOperationException("releaseSegment"))
        }

        override fun splitSegment(segmentId: Int): CompletableFuture<Boolean> {
            return CompletableFuture.failedFuture(UnsupportedOperationException("splitSegment"))
        }

        override fun mergeSegment(segmentId: Int): CompletableFuture<Boolean> {
            return CompletableFuture.failedFuture(UnsupportedOperationException("mergeSegment"))


        }

        /**
         * Pausing disables the stored subscription with a fixed reason; the error is printed and
         * still reaches the future.
         */
        override fun pauseProcessor(): CompletableFuture<Void> {
            return eventSubscriptionRepository
                .disabled(id, "Stopped by user")
                .doOnError { it.printStackTrace() }
                .toFuture()
        }

        /**
         * Only flips the stored flag; the registration itself is not touched here.
         */
        override fun startProcessor(): CompletableFuture<Void> {
            return eventSubscriptionRepository
                .enabled(id)
                .toFuture()
        }
    }

    /**
     * Registrations left in the map are not cancelled here; only in-flight coroutines are.
     */
    override fun stop() {
        coroutineScope.cancel()
        running = false
    }

    /**
     * Reflects only the flag set by start() and stop().
     */
    override fun isRunning(): Boolean {
        return running
    }
}
