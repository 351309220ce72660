package io.obrelia.synapse.storage.axonserver

import io.obrelia.axonserver.grpc.event.EventWithToken
import io.obrelia.synapse.HandlerHasStoppedEvent
import io.obrelia.synapse.base.Endpoint
import io.obrelia.synapse.base.EventSubscription
import io.obrelia.synapse.exception.SubscriptionNotFoundException
import io.obrelia.synapse.storage.EventSubscriptionStorage
import io.obrelia.synapse.storage.EventSubscriptionUpdate
import io.obrelia.synapse.storage.SynapseConfigurationCaughtUpEvent
import io.obrelia.synapse.storage.UpdateType
import io.obrelia.synapse.storage.r2dbc.EventSubscriptionRepository
import io.obrelia.synapse.storage.r2dbc.PersistedEventSubscription
import org.slf4j.LoggerFactory
import org.springframework.context.event.EventListener
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Keeps event subscriptions by publishing every change as an event through axonServerEventHandler.
 * The handlers registered in init then apply each event to the R2DBC repository and notify
 * listeners. Public methods only check the repository and publish, so repository changes appear
 * only after the matching event has been handled.
 */
class EventSubscriptionStorageAS(
    private val eventSubscriptionRepository: EventSubscriptionRepository,
    private val configuration: AxonServerStorageProperties,
    private val axonServerEventHandler: AxonServerEventHandler
) : EventSubscriptionStorage {

    private val logger = LoggerFactory.getLogger(EventSubscriptionStorageAS::class.java)

    /**
     * CopyOnWriteArrayList lets registerListener add entries while a handler is iterating with
     * forEach, which works on a snapshot of the list taken when it starts.
     */
    private val listeners = CopyOnWriteArrayList<(EventSubscriptionUpdate) -> Unit>()
    /**
     * Index from the last UpdateEventSubscriptionIndex event applied for each subscription id.
     * withNext and the handler-stopped listener compare new indexes against it.
     */
    private val lastIndexRead = ConcurrentHashMap<String, Long>()
    /**
     * Aggregate sequence number of the last index event read for each id. Adding 1 gives the
     * sequence number used when publishing the next index event for that aggregate; with no entry,
     * 0 is used.
     */
    private val lastIndexSequenceNumberRead = ConcurrentHashMap<String, Long>()
    /**
     * Latest index passed to withNext for each id, whether or not it was published. startIndex
     * prefers it over the stored nextIndex.
     */
    internal val lastIndexUpdate = ConcurrentHashMap<String, Long>()

    /**
     * Stays false until SynapseConfigurationCaughtUpEvent arrives. Before then, handlers still
     * write to the repository but notify no listeners.
     */
    private val ready = AtomicBoolean()

    init {
        // Routes each event type to its handler method. The handlers run for events this instance
        // publishes and for any others the handler delivers.
        axonServerEventHandler.register(AddEventSubscription::class.java, this::addEventSubscription)
        axonServerEventHandler.register(UpdateEventSubscription::class.java, this::updateEventSubscription)
        axonServerEventHandler.register(DeleteEventSubscription::class.java, this::deleteEventSubscription)
        axonServerEventHandler.register(UpdateEventSubscriptionStatus::class.java, this::updateStatus)
        axonServerEventHandler.register(UpdateEventSubscriptionIndex::class.java, this::updateIndex)
    }

    @EventListener
    fun on(event: SynapseConfigurationCaughtUpEvent) {
        // From here on, add, update, status and delete handlers notify listeners. Index updates
        // never notify.
        ready.set(true)
    }

    internal fun updateIndex(eventWithToken: EventWithToken, event: UpdateEventSubscriptionIndex) {
        logger.info("update index {}", event.index)
        // The in-memory maps are updated even when no stored record exists for the id.
        lastIndexRead[event.id] = event.index
        lastIndexSequenceNumberRead[event.id] = eventWithToken.event.aggregateSequenceNumber
        // Waits for the repository. If the record is missing, only the two maps above change.
        val old = eventSubscriptionRepository.findById(event.id).block()
        if (old != null) {
            old.nextIndex = event.index
            old.aggregateSequenceNumber = eventWithToken.event.aggregateSequenceNumber
            eventSubscriptionRepository.save(old).block()
        }
    }

    private fun updateStatus(event: UpdateEventSubscriptionStatus) {
        logger.info("update status {}", event.enabled)
        val old = eventSubscriptionRepository.findById(event.id).block()
        if (old != null) {
            // Changes are made on a copy, so old keeps the previous enabled and lastError for the
            // old side of the UPDATE notification.
            val updated = old.copy()
                .also {
                    it.enabled = event.enabled
                    it.lastError = event.lastError
                }
            val saved = eventSubscriptionRepository.save(updated).block()
            if (ready.get()) {
                // saved!! throws if the save emits no record.
                val update = EventSubscriptionUpdateImpl(UpdateType.UPDATE, map(old), map(saved!!))
                listeners.forEach { it(update) }
            }
        }
    }

    private fun deleteEventSubscription(event: DeleteEventSubscription) {
        val old = eventSubscriptionRepository.findById(event.id).block()
        if (old != null) {
            // A delete event for an id with no stored record is ignored and notifies nobody.
            eventSubscriptionRepository.deleteById(event.id).block()
            if (ready.get()) {
                val update = EventSubscriptionUpdateImpl(UpdateType.DELETE, map(old))
                listeners.forEach { it(update) }
            }
        }
    }

    private fun addEventSubscription(event: AddEventSubscription) {
        logger.debug("received event subscription {}", event.id)
        println("received event ${event.id}")

        val saved = eventSubscriptionRepository.save(event.asPersisted()).block()
        // A save that emits nothing, or a replay before ready, skips notification.
        if (saved != null && ready.get()) {
            val update = EventSubscriptionUpdateImpl(UpdateType.ADD, null, map(saved))
            listeners.forEach { it(update) }
        }
    }

    private fun updateEventSubscription(event: UpdateEventSubscription) {
        logger.debug("received event subscription {}", event.id)
        val old = eventSubscriptionRepository.findById(event.id).block()
        // Passes whether no record was stored for the id before this event.
        val saved = eventSubscriptionRepository.save(event.asPersisted(old == null)).block()
        if (saved != null && ready.get()) {
            val update =
                EventSubscriptionUpdateImpl(UpdateType.UPDATE, if (old != null) map(old) else null, map(saved))
            listeners.forEach { it(update) }
        }
    }

    override fun add(subscription: EventSubscription): Mono<EventSubscription> {
        // Reads the stored subscription once publishing completes. If no record is stored by then,
        // the result fails with SubscriptionNotFoundException.
        return axonServerEventHandler.publish(AddEventSubscription(subscription))
            .then(find(subscription.id()))
    }

    override fun withNext(id: String, next: Long): Mono<EventSubscription> {
        return eventSubscriptionRepository.findById(id)
            .doOnNext { lastIndexSequenceNumberRead.putIfAbsent(id, it.aggregateSequenceNumber) }
            .flatMap {
                // Recorded before the threshold check, so the latest index is kept even when it is
                // not published.
                lastIndexUpdate[id] = next
                val prev = lastIndexRead[id]
                // only publish a new index once it has moved far enough past the last one read back,
                // or when none has been read back yet
                if (prev == null || next - prev > configuration.minTokenOffset) {
                    // Example with minTokenOffset 100 and prev 1000: next 1050 gives 50, so
                    // nothing is published; next 1101 gives 101, so it is published. If the last
                    // sequence number read is 4, the event is published with 5.
                    val tokenEvent = UpdateEventSubscriptionIndex(id, next)
                    axonServerEventHandler.publish(
                        tokenEvent,
                        id,
                        "EventSubscription",
                        lastIndexSequenceNumberRead[id]?.plus(1) ?: 0
                    ).thenReturn(it)
                } else {
                    // Returns the stored record unchanged. startIndex still returns next through
                    // lastIndexUpdate.
                    Mono.just(it)
                }
            }
            .map { map(it) }
    }

    @EventListener
    fun on(event: HandlerHasStoppedEvent) {
        // When a handler stops, publishes its latest unpublished index so progress held back by
        // the minTokenOffset threshold is not only in memory.
        val handler = event.handler
        lastIndexUpdate[event.handler.id]?.let { lastUpdated ->
            val tokenEvent = UpdateEventSubscriptionIndex(handler.id, lastUpdated)
            val lastRead = lastIndexRead[handler.id]
            // Example: lastUpdated 1050 and lastRead 1000 publishes; equal values publish nothing.
            if (lastRead == null || lastUpdated > lastRead) {
                // subscribe() starts the publish without waiting; its result and errors are not
                // observed here.
                axonServerEventHandler.publish(
                    tokenEvent,
                    handler.id,
                    "EventSubscription",
                    lastIndexSequenceNumberRead[handler.id]?.plus(1) ?: 0
                )
                    .subscribe()
            }
        }
    }

    /**
     * An unknown id fails with SubscriptionNotFoundException rather than completing empty.
     */
    override fun find(id: String): Mono<EventSubscription> {
        return eventSubscriptionRepository.findById(id)
            .switchIfEmpty(Mono.error(SubscriptionNotFoundException("subscription not found")))
            .map { map(it) }
    }

    override fun findByContext(context: String): Flux<EventSubscription> {
        return eventSubscriptionRepository.findAllByContext(context)
            .map { map(it) }
    }

    override fun findAll(): Flux<EventSubscription> {
        return eventSubscriptionRepository.findAll()
            .map { map(it) }
    }

    override fun delete(id: String): Mono<Void> {
        // Checks existence before publishing. Removal from the repository happens later, in
        // deleteEventSubscription.
        return eventSubscriptionRepository.findById(id)
            .switchIfEmpty(Mono.error(SubscriptionNotFoundException("subscription ${id} not found")))
            .flatMap {
                axonServerEventHandler.publish(DeleteEventSubscription(id))
            }
    }

    override fun registerListener(listener: (EventSubscriptionUpdate) -> Unit) {
        listeners += listener
    }

    /**
     * Publishes a status event with enabled false and the reason, which updateStatus stores as
     * lastError.
     */
    override fun disabled(id: String, reason: String): Mono<Void> {
        return eventSubscriptionRepository.findById(id)
            .switchIfEmpty(Mono.error(SubscriptionNotFoundException("subscription ${id} not found")))
            .flatMap {
                axonServerEventHandler.publish(UpdateEventSubscriptionStatus(id, false, reason))
            }
    }

    override fun enabled(id: String): Mono<Void> {
        return eventSubscriptionRepository.findById(id)
            .switchIfEmpty(Mono.error(SubscriptionNotFoundException("subscription ${id} not found")))
            .flatMap {
                // Passing null clears lastError when the status event is applied.
                axonServerEventHandler.publish(UpdateEventSubscriptionStatus(id, true, null))
            }
    }

    override fun update(eventSubscription: EventSubscription): Mono<Void> {
        // The record must already exist; the published event carries the full new subscription,
        // not only the changed fields.
        return eventSubscriptionRepository.findById(eventSubscription.id())
            .switchIfEmpty(Mono.error(SubscriptionNotFoundException("subscription ${eventSubscription.id()} not found")))
            .flatMap {
                axonServerEventHandler.publish(
                    UpdateEventSubscription(eventSubscription)
                )
            }
    }

    /**
     * The returned view reads the persisted object on each call instead of copying values. A
     * getter using !! throws NullPointerException if its field is null.
     */
    private fun map(persistedEventSubscription: PersistedEventSubscription): EventSubscription {
        return object : EventSubscription {
            override fun names(): Set<String> {
                return NamesMapper.map(persistedEventSubscription.names)
            }

            override fun clientId(): String {
                return persistedEventSubscription.clientId!!
            }

            override fun componentName(): String {
                return persistedEventSubscription.componentName!!
            }

            override fun context(): String {
                return persistedEventSubscription.context!!
            }

            override fun startIndex(): Long {
                // Example: stored nextIndex 1000 and lastIndexUpdate 1050 gives 1050, even when
                // 1050 was never published.
                return lastIndexUpdate[persistedEventSubscription.id] ?: persistedEventSubscription.nextIndex
            }

            override fun batchSize(): Int {
                return persistedEventSubscription.batchSize
            }

            override fun endpoint(): Endpoint {
                return object : Endpoint {
                    override fun url(): String {
                        return persistedEventSubscription.endpointUrl!!
                    }

                    override fun type(): String {
                        return persistedEventSubscription.endpointType!!
                    }

                    override fun options(): Map<String, String> {
                        return OptionsMapper.map(persistedEventSubscription.endpointOptions)
                    }
                }
            }

            override fun id(): String {
                return persistedEventSubscription.id!!
            }

            override fun enabled(): Boolean {
                return persistedEventSubscription.enabled
            }

            override fun lastError(): String? {
                return persistedEventSubscription.lastError
            }

            override fun serverAuthenticationId(): String? {
                return persistedEventSubscription.serverAuthentication
            }

            override fun clientAuthenticationId(): String? {
                return persistedEventSubscription.clientAuthentication
            }
        }
    }
}
