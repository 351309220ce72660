/*
 * Keeps the set of all defined event handlers for this synapse instance and publishes a run, stop
 * or update request whenever a handler is defined, undefined or redefined. Spring delivers the
 * definition events to the three listeners. The first two change the shared set and then publish a
 * request; the third publishes only. findTopology reports a topology in which this instance alone
 * holds every handler currently in the set.
 */
package io.obrelia.synapse.event.handler.distribution.duplicating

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
import java.util.concurrent.atomic.AtomicReference
import kotlinx.collections.immutable.PersistentSet
import kotlinx.collections.immutable.persistentSetOf
import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.event.EventListener

class DuplicatingEventHandlerBalancer(
    private val thisSynapse: SynapseInstance,
    private val publisher: ApplicationEventPublisher
) : TopologyFinder {

    /**
     * An atomic reference to an immutable persistent set, so findTopology gets a snapshot that
     * later updates do not change.
     */
    private val allHandlers = AtomicReference<PersistentSet<Handler>>(persistentSetOf())

    @EventListener
    fun on(event: HandlerDefinedEvent) {
        allHandlers.updateAndGet { it.add(event.handler) }
        publisher.publishEvent(HandlerRunRequestedEvent(event.handler))
    }

    @EventListener
    fun on(event: HandlerUndefinedEvent) {
        allHandlers.updateAndGet { it.remove(event.handler) }
        publisher.publishEvent(HandlerStopRequestedEvent(event.handler))
    }

    @EventListener
    fun on(event: HandlerRedefinedEvent) {
        publisher.publishEvent(HandlerUpdateRequestedEvent(event.handler))
    }

    /**
     * With handlers A and B defined, this gives a single entry: this instance's id mapped to {A,
     * B}.
     */
    override fun findTopology() = Topology(mapOf(thisSynapse.id to allHandlers.get()))
}
