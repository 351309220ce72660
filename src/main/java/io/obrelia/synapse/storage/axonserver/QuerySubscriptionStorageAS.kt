/*
 * Keeps query subscriptions in a repository, but every change goes through the event handler
 * first. The public methods check that the id exists, then publish an add, update, delete or
 * status event. The handlers registered in init receive those events, write the repository and
 * build a QuerySubscriptionUpdate. Registered listeners receive that update only after the
 * caught-up event has set the ready flag. Reads go straight to the repository and wrap each stored
 * row in a QuerySubscription view.
 */
package io.obrelia.synapse.storage.axonserver

import io.obrelia.synapse.base.Endpoint
import io.obrelia.synapse.base.QuerySubscription
import io.obrelia.synapse.exception.SubscriptionNotFoundException
import io.obrelia.synapse.storage.QuerySubscriptionStorage
import io.obrelia.synapse.storage.QuerySubscriptionUpdate
import io.obrelia.synapse.storage.ReadyListeners
import io.obrelia.synapse.storage.SynapseConfigurationCaughtUpEvent
import io.obrelia.synapse.storage.UpdateType
import io.obrelia.synapse.storage.r2dbc.PersistedQuerySubscription
import io.obrelia.synapse.storage.r2dbc.QuerySubscriptionRepository
import org.springframework.context.event.EventListener
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

class QuerySubscriptionStorageAS(
    private val querySubscriptionRepository: QuerySubscriptionRepository,
    private val axonServerEventHandler: AxonServerEventHandler
) : QuerySubscriptionStorage {

    /**
     * Every handler iterates this list after each applied change, and the copy-on-write list lets
     * listeners register while that iteration is running.
     */
    private val listeners = CopyOnWriteArrayList<(querySubscriptionUpdate: QuerySubscriptionUpdate) -> Unit>()

    // Listeners are only notified once the configuration has caught up
    private val ready = AtomicBoolean()
    /**
     * Before ready is set, the handlers still write the repository but skip listener notification,
     * so changes handled in that phase reach no listener.
     */
    private val readyListeners = ReadyListeners()

    /**
     * The public methods never call these handlers directly; a handler runs only when
     * axonServerEventHandler delivers a matching event type, and each one writes the repository.
     */
    init {
        axonServerEventHandler.register(AddQuerySubscription::class.java, this::addSubscription)
        axonServerEventHandler.register(UpdateQuerySubscription::class.java, this::updateSubscription)
        axonServerEventHandler.register(DeleteQuerySubscription::class.java, this::deleteSubscription)
        axonServerEventHandler.register(UpdateQuerySubscriptionStatus::class.java, this::updateStatus)
    }

    /**
     * The flag is set before the ready callbacks run, so an update handled while they run already
     * notifies listeners.
     */
    @EventListener
    fun on(event: SynapseConfigurationCaughtUpEvent) {
        this.ready.set(true)
        readyListeners.ready()
    }

    override fun registerReadyListener(listener: () -> Unit) = readyListeners.register(listener)

    /**
     * An unknown id is ignored. Only enabled and lastError change; every other stored field keeps
     * its value. Each repository call blocks until it finishes.
     */
    private fun updateStatus(event: UpdateQuerySubscriptionStatus) {
        println("update status ${event.enabled}")
        var old = querySubscriptionRepository.findById(event.id).block()
        if (old != null) {
            // The copy keeps old unchanged for the update's old side. If old were changed in
            // place, a switch such as enabled true to false would show false on both sides of the
            // update.
            val updated = old.copy()
            updated.enabled = event.enabled
            updated.lastError = event.lastError
            var saved = querySubscriptionRepository.save(updated).block()
            if (this.ready.get()) {
                val update = QuerySubscriptionUpdateImpl(UpdateType.UPDATE, map(old), map(saved!!))
                listeners.forEach { it(update) }
            }
        }
    }

    /**
     * An unknown id is ignored. Listeners get a DELETE update that holds only oldSubscription;
     * subscription stays at its null default.
     */
    private fun deleteSubscription(event: DeleteQuerySubscription) {
        var old = querySubscriptionRepository.findById(event.id).block()
        if (old != null) {
            querySubscriptionRepository.deleteById(event.id).block()
            if (this.ready.get()) {
                val update = QuerySubscriptionUpdateImpl(UpdateType.DELETE, map(old))
                listeners.forEach { it(update) }
            }
        }
    }

    /**
     * Works as an upsert, and asPersisted is told whether no row existed yet. The type is UPDATE
     * even for a new row, in which case oldSubscription is null.
     */
    private fun updateSubscription(event: UpdateQuerySubscription) {
        println("received event ${event.id}")
        var old = querySubscriptionRepository.findById(event.id).block()
        var saved = querySubscriptionRepository.save(event.asPersisted(old == null)).block()
        if (saved != null && this.ready.get()) {
            val update = QuerySubscriptionUpdateImpl(
                UpdateType.UPDATE,
                if (old != null) map(old) else null,
                map(saved)
            )
            listeners.forEach { it(update) }
        }
    }

    /**
     * Saves without checking for an existing row, then sends an ADD update that holds only the new
     * subscription.
     */
    private fun addSubscription(event: AddQuerySubscription) {
        println("received event ${event.id}")
        var saved = querySubscriptionRepository.save(event.asPersisted()).block()
        if (saved != null && this.ready.get()) {
            val update = QuerySubscriptionUpdateImpl(UpdateType.ADD, subscription = map(saved))
            listeners.forEach { it(update) }
        }
    }

    /**
     * Publishes the event, then reads the row back through find. The result errors with
     * SubscriptionNotFoundException if the row is absent at that read.
     */
    override fun add(subscription: QuerySubscription): Mono<QuerySubscription> {
        return axonServerEventHandler.publish(AddQuerySubscription(subscription)).then(find(subscription.id()))
    }

    /**
     * For an unknown id, switchIfEmpty emits the error, so flatMap never runs and nothing is
     * published. Otherwise the result is the row re-read after publishing.
     */
    override fun update(subscription: QuerySubscription): Mono<QuerySubscription> {
        return querySubscriptionRepository.findById(subscription.id())
            .switchIfEmpty(Mono.error(SubscriptionNotFoundException("subscription ${subscription.id()} not found")))
            .flatMap { axonServerEventHandler.publish(UpdateQuerySubscription(subscription)) }
            .then(find(subscription.id()))
    }

    /**
     * An unknown id gives an error rather than an empty Mono.
     */
    override fun find(id: String): Mono<QuerySubscription> {
        return querySubscriptionRepository.findById(id)
            .switchIfEmpty(Mono.error(SubscriptionNotFoundException("subscription not found")))
            .map(this::map)
    }

    override fun findByContext(context: String): Flux<QuerySubscription> {
        return querySubscriptionRepository.findAllByContext(context).map(this::map)
    }

    override fun findAll(): Flux<QuerySubscription> {
        return querySubscriptionRepository.findAll().map(this::map)
    }

    /**
     * The returned Mono completes once publishing completes. The row itself is removed later, in
     * deleteSubscription, when the event arrives.
     */
    override fun delete(id: String): Mono<Void> {
        return querySubscriptionRepository.findById(id)
            .switchIfEmpty(Mono.error(SubscriptionNotFoundException("subscription $id not found")))
            .flatMap { axonServerEventHandler.publish(DeleteQuerySubscription(id)) }
    }

    /**
     * Listeners are not de-duplicated, so a listener registered twice is called twice for each
     * update.
     */
    override fun registerListener(listener: (QuerySubscriptionUpdate) -> Unit) {
        listeners.add(listener)
    }

    /**
     * The reason is stored as lastError through updateStatus.
     */
    override fun disable(id: String, disableReason: String): Mono<Void> {
        return querySubscriptionRepository.findById(id)
            .switchIfEmpty(Mono.error(SubscriptionNotFoundException("subscription $id not found")))
            .flatMap { axonServerEventHandler.publish(UpdateQuerySubscriptionStatus(id, false, disableReason)) }
    }

    /**
     * Passing null as the error clears any lastError that an earlier disable stored.
     */
    override fun enable(id: String): Mono<Void> {
        return querySubscriptionRepository.findById(id)
            .switchIfEmpty(Mono.error(SubscriptionNotFoundException("subscription $id not found")))
            .flatMap { axonServerEventHandler.publish(UpdateQuerySubscriptionStatus(id, true, null)) }
    }

    /**
     * The view reads the persisted object on every call instead of copying it, and names and
     * options are decoded again each time. Any of the asserted fields that is null throws
     * NullPointerException when read.
     */
    private fun map(persistedQuerySubscription: PersistedQuerySubscription): QuerySubscription {
        return object : QuerySubscription {
            override fun names(): Set<String> {
                return NamesMapper.map(persistedQuerySubscription.names)
            }

            override fun clientId(): String {
                return persistedQuerySubscription.clientId!!
            }

            override fun componentName(): String {
                return persistedQuerySubscription.componentName!!
            }

            override fun context(): String {
                return persistedQuerySubscription.context!!
            }

            /**
             * Each call builds a new Endpoint that reads the same persisted fields.
             */
            override fun endpoint(): Endpoint {
                return object : Endpoint {
                    override fun url(): String {
                        return persistedQuerySubscription.endpointUrl!!
                    }

                    override fun type(): String {
                        return persistedQuerySubscription.endpointType!!
                    }

                    override fun options(): Map<String, String> {
                        return OptionsMapper.map(persistedQuerySubscription.endpointOptions)
                    }
                }
            }

            override fun id(): String {
                return persistedQuerySubscription.id
            }

            override fun enabled(): Boolean {
                return persistedQuerySubscription.enabled
            }

            override fun lastError(): String? {
                return persistedQuerySubscription.lastError
            }

            override fun serverAuthenticationId(): String? {
                return persistedQuerySubscription.serverAuthentication
            }

            override fun clientAuthenticationId(): String? {
                return persistedQuerySubscription.clientAuthentication
            }

        }
    }

}
