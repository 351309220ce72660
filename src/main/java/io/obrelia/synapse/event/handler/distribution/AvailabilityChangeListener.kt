/*
 * Turns readiness changes into handler events. On ACCEPTING_TRAFFIC it reads all stored
 * subscriptions and publishes a HandlerDefinedEvent for each one. On REFUSING_TRAFFIC it publishes
 * a HandlerUndefinedEvent for each handler in its tracked set. That set is built from the defined
 * and undefined events it receives, whoever publishes them. A caught-up event repeats the read
 * only while the readiness flag is set.
 */
package io.obrelia.synapse.event.handler.distribution

import io.obrelia.synapse.Handler
import io.obrelia.synapse.storage.EventSubscriptionStorage
import io.obrelia.synapse.storage.SynapseConfigurationCaughtUpEvent
import kotlinx.collections.immutable.PersistentSet
import kotlinx.collections.immutable.persistentSetOf
import org.springframework.boot.availability.AvailabilityChangeEvent
import org.springframework.boot.availability.ReadinessState
import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.event.EventListener
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class AvailabilityChangeListener(
    private val subscriptionStorage: EventSubscriptionStorage,
    private val publisher: ApplicationEventPublisher,
) {

    /**
     * Holds an immutable set that is swapped atomically, so readers always see a complete
     * snapshot.
     */
    private val allHandlers: AtomicReference<PersistentSet<Handler>> = AtomicReference(persistentSetOf())
    /**
     * Records the last readiness state, so caught-up events arriving while refusing traffic are
     * ignored.
     */
    private val acceptingTraffic = AtomicBoolean()

    @EventListener
    fun on(event: AvailabilityChangeEvent<ReadinessState>) {
        when (event.state) {
            ReadinessState.ACCEPTING_TRAFFIC -> {
                acceptingTraffic.set(true)
                initializeHandlers()
            }
            ReadinessState.REFUSING_TRAFFIC -> {
                acceptingTraffic.set(false)
                stopHandlers()
            }
            else -> {}
        }
    }

    /**
     * Subscriptions read back from the server's storage context after the application became
     * ready were not stored yet when the handlers were first defined, so they are defined now.
     */
    @EventListener
    fun on(event: SynapseConfigurationCaughtUpEvent) {
        if (acceptingTraffic.get()) {
            initializeHandlers()
        }
    }

    @EventListener
    fun on(event: HandlerDefinedEvent) {
        allHandlers.updateAndGet { it.add(event.handler) }
    }

    @EventListener
    fun on(event: HandlerUndefinedEvent) {
        allHandlers.updateAndGet { it.remove(event.handler) }
    }

    private fun initializeHandlers() {
        // Publishes one event per subscription emitted by findAll, with the Handler built only
        // from its id.
        subscriptionStorage.findAll().subscribe {
            publisher.publishEvent(HandlerDefinedEvent(Handler(it.id())))
        }
    }

    private fun stopHandlers() {
        // Iterates the snapshot taken here, so removals triggered by the published events replace
        // the reference without disturbing this loop.
        allHandlers.get().forEach {
            publisher.publishEvent(HandlerUndefinedEvent(it))
        }
    }
}
