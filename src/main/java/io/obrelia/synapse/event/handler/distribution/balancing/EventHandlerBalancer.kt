package io.obrelia.synapse.event.handler.distribution.balancing

import com.google.common.hash.Hashing
import com.google.common.hash.HashFunction
import io.obrelia.synapse.Handler
import io.obrelia.synapse.HandlerRunRequestedEvent
import io.obrelia.synapse.HandlerStopRequestedEvent
import io.obrelia.synapse.HandlerUpdateRequestedEvent
import io.obrelia.synapse.SynapseInstance
import io.obrelia.synapse.Topology
import io.obrelia.synapse.TopologyFinder
import io.obrelia.synapse.event.handler.distribution.HandlerDefinedEvent
import io.obrelia.synapse.event.handler.distribution.HandlerRedefinedEvent
import io.obrelia.synapse.event.handler.distribution.HandlerUndefinedEvent
import kotlinx.collections.immutable.PersistentSet
import kotlinx.collections.immutable.persistentSetOf
import org.slf4j.LoggerFactory
import org.springframework.boot.availability.AvailabilityChangeEvent
import org.springframework.boot.availability.ReadinessState
import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.event.EventListener
import reactor.core.Disposable
import reactor.core.publisher.Sinks
import reactor.core.scheduler.Scheduler
import reactor.core.scheduler.Schedulers
import reactor.util.concurrent.Queues
import java.util.concurrent.atomic.AtomicReference
import kotlin.text.Charsets

/**
 * Consistently hashes {@link Handler all known Axon event handlers} across active {@link SynapseInstance Synapses}
 * and only runs those for which given [SynapseInstance] is responsible for.
 * [SynapseInstance] is responsible for a {@link Handler} if output of consistent hash from {@link Handler} belongs
 * to given [SynapseInstance].
 *
 * Given [SynapseInstance] stops those handler(s) for which he is no longer responsible for.
 * [HandlerStopRequestedEvent] is published for handler(s) that should no longer run on given [SynapseInstance].
 * [HandlerRunRequestedEvent] is published for handler(s) that should run on given [SynapseInstance].
 * [HandlerUpdateRequestedEvent] is published for redefined handler(s) that run on given [SynapseInstance].
 */
class EventHandlerBalancer(
    private val properties: EventHandlerBalancingProperties,
    private val publisher: ApplicationEventPublisher,
    private val thisSynapse: SynapseInstance,
    private val scheduler: Scheduler = Schedulers.boundedElastic(),
    private val hash: HashFunction = properties.consistentHashingFunction.guavaHashFunction
) : TopologyFinder {

    companion object {
        private val logger = LoggerFactory.getLogger(EventHandlerBalancer::class.java)
    }

    private val allHandlers         = AtomicReference(persistentSetOf<Handler>())
    private val allSynapses         = AtomicReference<List<SynapseInstance>>(emptyList())
    private val myHandlers          = AtomicReference(persistentSetOf<Handler>())

    /**
     * Not cancelled when its subscriber goes, so it is subscribed to again after each
     * REFUSING_TRAFFIC.
     */
    private val delayedRunSink: Sinks.Many<Handler> = Sinks.many().multicast().onBackpressureBuffer(Queues.SMALL_BUFFER_SIZE, false)

    private var delayedRunDisposable: Disposable? = null

    @EventListener
    fun on(event: AvailabilityChangeEvent<ReadinessState>) {
        when(event.state) {
            // delayed handler runs are emitted on the dedicated scheduler after the configured inertia
            ReadinessState.ACCEPTING_TRAFFIC -> delayedRunDisposable = delayedRunSink
                .asFlux()
                .subscribeOn(scheduler)
                .delaySequence(properties.handlerRunInertia)
                .subscribe { handler ->
                    // run the handler only if this synapse is still responsible for it
                    if (myHandlers.get().contains(handler))
                        requestToRunHandler(handler)
                }
            ReadinessState.REFUSING_TRAFFIC ->
                // stop pending delayed runs while refusing traffic
                delayedRunDisposable?.dispose()
        }
    }

    @EventListener
    fun on(event: HandlerDefinedEvent) {
        val handlers = allHandlers.updateAndGet { it.add(event.handler) }
        balance(handlers, allSynapses.get())
    }

    @EventListener
    fun on(event: HandlerUndefinedEvent) {
        // The stop is published before the handler leaves the set, so it is sent even when the
        // handler ran elsewhere; listeners must accept a stop for a handler that is not running.
        // It is no longer ours either, so a delayed run still pending for it does not start it.
        myHandlers.updateAndGet { it.remove(event.handler) }
        publisher.publishEvent(HandlerStopRequestedEvent(event.handler))
        val handlers = allHandlers.updateAndGet { it.remove(event.handler) }
        balance(handlers, allSynapses.get())
    }

    @EventListener
    fun on(event: HandlerRedefinedEvent) {
        // Only handlers owned by this node get an update; handlers owned elsewhere are updated by
        // their owner.
        if (myHandlers.get().contains(event.handler)) {
            publisher.publishEvent(HandlerUpdateRequestedEvent(event.handler))
            logger.debug("Handler ${event.handler.id} updated")
        }
    }

    @EventListener
    fun on(event: SynapseConnectionsHaveChangedEvent) {
        val synapses = allSynapses.updateAndGet { event.synapses }
        balance(allHandlers.get(), synapses)
    }

    @EventListener
    fun on(event: SynapseConnectionsCouldNotBeDeterminedEvent) {
        requestToStopMyHandlers()
        logger.warn("No Synapse connections to AS could be determined. All handlers stopped.")
    }

    override fun findTopology(): Topology {
        // Every known synapse gets an entry, so one owning no handlers shows as an empty set, not
        // as missing.
        val topology = mutableMapOf<SynapseId, MutableSet<Handler>>()
        val synapses = allSynapses.get()
        synapses.forEach { synapse -> topology[synapse.id] = mutableSetOf() }
        val handlers = allHandlers.get()
        // The safe call skips a handler whose hashed synapse id was not added, for example when
        // two synapses share an id. As in balance, no synapse known means no handler is placed.
        if (synapses.isNotEmpty()) {
            handlers.forEach { handler -> topology[findSynapseWithHashOfHandler(synapses, handler).id]?.add(handler) }
        }
        return Topology(topology)
    }

    private fun balance(handlers: Set<Handler>, synapses: List<SynapseInstance>) {
        if (synapses.isNotEmpty()) {
            handlers.forEach { handler ->
                val hashedSynapse = findSynapseWithHashOfHandler(synapses, handler)
                logger.debug("{} should run on {}", handler, hashedSynapse)

                // Handlers that are not ours get a stop request on every balance, even if they
                // never ran here.
                if (thisSynapse != hashedSynapse) {
                    requestToStopHandler(handler)
                    myHandlers.updateAndGet { it.remove(handler) }
                } else {
                    // note this instance can be postponed only if there are others!
                    if (synapses.size == 1) {
                        requestToRunHandler(handler)
                        myHandlers.updateAndGet { it.add(handler) }
                    } else {
                        requestToDelayRunHandler(handler)
                        myHandlers.updateAndGet { it.add(handler) }
                    }
                }
            }
        } else requestToStopMyHandlers()
    }

    private fun findSynapseWithHashOfHandler(synapses: List<SynapseInstance>, handler: Handler
    ): SynapseInstance = synapses[Hashing.consistentHash(hash.hashString(handler.id, Charsets.UTF_8), synapses.size)]

    private fun requestToStopMyHandlers() {
        // getAndSet clears ownership atomically, so each handler is stopped once even if this runs
        // concurrently with itself.
        val handlers = myHandlers.getAndSet(persistentSetOf())
        handlers.forEach { requestToStopHandler(it) }
    }

    /**
     * The result of tryEmitNext is ignored, so a handler whose emit fails is never run by this
     * path until the next balance.
     */
    private fun requestToDelayRunHandler(handler: Handler) { delayedRunSink.tryEmitNext(handler) }

    private fun requestToStopHandler(it: Handler) {
        publisher.publishEvent(HandlerStopRequestedEvent(it))
        logger.debug("Handler ${it.id} stopped")
    }

    private fun requestToRunHandler(it: Handler) {
        publisher.publishEvent(HandlerRunRequestedEvent(it))
        logger.debug("Handler ${it.id} ran")
    }

}
