/*
 * Stores query subscriptions through a reactive repository, converting between the
 * QuerySubscription interface and PersistedQuerySubscription rows in both directions. Each write
 * goes through the repository first. After it succeeds, every registered update listener is called
 * with the new and old values. Update, enable and disable share the replace path. It keeps the
 * pre-change row in an AtomicReference that is put into the Reactor context each time the returned
 * Mono is subscribed. Ready listeners are signalled when a configuration caught-up event arrives.
 */
package io.obrelia.synapse.storage.r2dbc

import io.obrelia.synapse.base.Endpoint
import io.obrelia.synapse.base.QuerySubscription
import io.obrelia.synapse.exception.SubscriptionNotFoundException
import io.obrelia.synapse.storage.QuerySubscriptionStorage
import io.obrelia.synapse.storage.QuerySubscriptionUpdate
import io.obrelia.synapse.storage.ReadyListeners
import io.obrelia.synapse.storage.SynapseConfigurationCaughtUpEvent
import io.obrelia.synapse.storage.UpdateType
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import org.springframework.context.event.EventListener
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono
import reactor.util.context.ContextView

class QuerySubscriptionStorageR2dbc(private val repository: QuerySubscriptionRepository) : QuerySubscriptionStorage {
    /**
     * CopyOnWriteArrayList lets a listener register while invokeListeners is iterating. Each
     * iteration walks a snapshot taken when it starts.
     */
    private val updateListeners: MutableList<(QuerySubscriptionUpdate) -> Unit> = CopyOnWriteArrayList()
    private val readyListeners = ReadyListeners()

    override fun add(subscription: QuerySubscription): Mono<QuerySubscription> {
        // fromSupplier defers the conversion until subscription, so an exception thrown by the
        // subscription's getters arrives as an error signal. The last argument is true here and
        // false in update.
        return Mono.fromSupplier { map(subscription, true) }
            .flatMap { repository.save(it) }
            .map { map(it) }
            .doOnNext { invokeListeners(UpdateType.ADD, it, null) }
    }

    private fun invokeListeners(
        updateType: UpdateType,
        newValue: QuerySubscription?,
        oldValue: QuerySubscription?
    ) {
        // Listeners run synchronously inside doOnNext or doOnSuccess. An exception from any
        // listener fails the returned Mono even though the save or delete has already happened,
        // and the listeners after it in the list are not called.
        updateListeners.forEach { listener ->
            listener(
                object : QuerySubscriptionUpdate {
                    override fun type(): UpdateType {
                        return updateType
                    }

                    override fun subscription(): QuerySubscription? {
                        return newValue
                    }

                    override fun oldSubscription(): QuerySubscription? {
                        return oldValue
                    }
                })
        }
    }

    override fun update(subscription: QuerySubscription): Mono<QuerySubscription> {
        // The replacer ignores the found row and builds a full row from the argument. The id still
        // has to exist; otherwise a SubscriptionNotFoundException is raised and nothing is saved.
        return replace(subscription.id()) { map(subscription, false)}
    }

    override fun disable(id: String, disableReason: String): Mono<Void> {
        // Changes the found row in place, which is why replace copies it before calling the
        // replacer.
        return replace(id) { subscription ->
            subscription.enabled = false
            subscription.lastError = disableReason
            return@replace subscription
        }
            .then()
    }

    override fun enable(id: String): Mono<Void> {
        return replace(id) { subscription ->
            subscription.enabled = true
            subscription.lastError = null
            return@replace subscription
        }
            .then()
    }

    private fun replace(id: String, replacer: (PersistedQuerySubscription) -> PersistedQuerySubscription): Mono<QuerySubscription> {
        // deferContextual reads the context supplied by the contextWrite below it. Order matters:
        // the copy is stored before the replacer runs, so the listener's old value shows the state
        // before the change. Without the copy, enable and disable would report the same values as
        // old and new.
        return Mono.deferContextual { contextView: ContextView ->
            repository
                .findById(id)
                .switchIfEmpty(Mono.error(SubscriptionNotFoundException("$id not found")))
                // A copy, since the replacer may change the found row in place
                .doOnNext { old(contextView).set(it.copy()) }
                .map { replacer(it) }
                .flatMap { repository.save(it) }
                .map { map(it) }
                .doOnNext { invokeListeners(UpdateType.UPDATE, it, map(old(contextView).get())) }
        }.contextWrite { context -> context.put(OLD_SUBSCRIPTION_KEY, AtomicReference<PersistedQuerySubscription>()) }
    }

    // Holds the stored subscription as it was before the change, so listeners can see the old value
    private fun old(contextView: ContextView): AtomicReference<PersistedQuerySubscription> =
        contextView[OLD_SUBSCRIPTION_KEY]

    override fun find(id: String): Mono<QuerySubscription> {
        return repository.findById(id)
            .map { map(it) }
    }

    override fun findByContext(context: String): Flux<QuerySubscription> {
        return repository.findAllByContext(context)
            .map { map(it) }
    }

    override fun findAll(): Flux<QuerySubscription> {
        return repository.findAll()
            .map { map(it) }
    }

    override fun delete(id: String): Mono<Void> {
        // The found row is stored without a copy because delete does not change it. doOnSuccess
        // also runs on empty completion, so listeners get DELETE with a null new value once the
        // delete completes. On any error they are not called.
        return Mono.deferContextual { contextView: ContextView ->
            repository
                .findById(id)
                .switchIfEmpty(Mono.error(SubscriptionNotFoundException("$id not found")))
                .doOnNext { old(contextView).set(it) }
                .flatMap { repository.delete(it) }
                .doOnSuccess { invokeListeners(UpdateType.DELETE, null, map(old(contextView).get())) }
        }.contextWrite { context -> context.put(OLD_SUBSCRIPTION_KEY, AtomicReference<PersistedQuerySubscription>()) }
    }

    override fun registerListener(listener: (QuerySubscriptionUpdate) -> Unit) {
        this.updateListeners.add(listener)
    }

    /**
     * The local database is ready as soon as the storage type check has passed.
     */
    @EventListener
    fun on(event: SynapseConfigurationCaughtUpEvent) = readyListeners.ready()

    override fun registerReadyListener(listener: () -> Unit) = readyListeners.register(listener)

    /**
     * The returned object reads the row on every call, so later changes to the same row instance
     * show through. Reading the endpoint url, endpoint type or context throws NullPointerException
     * if that column is null. A null clientId or componentName reads as an empty string.
     */
    private fun map(s: PersistedQuerySubscription): QuerySubscription {
        return object : QuerySubscription {
            override fun id(): String {
                return s.id
            }

            override fun endpoint(): Endpoint {
                return object : Endpoint {
                    override fun url(): String {
                        return s.endpointUrl!!
                    }

                    override fun type(): String {
                        return s.endpointType!!
                    }

                    override fun options(): Map<String, String> {
                        return OptionsMapper.map(s.endpointOptions)
                    }
                }
            }

            override fun names(): Set<String> {
                return NamesMapper.map(s.names)
            }

            override fun clientId(): String {
                return s.clientId ?: ""
            }

            override fun componentName(): String {
                return s.componentName ?: ""
            }

            override fun context(): String {
                return s.context!!
            }

            override fun enabled(): Boolean {
                return s.enabled
            }

            override fun serverAuthenticationId(): String? {
                return s.serverAuthentication
            }

            override fun clientAuthenticationId(): String? {
                return s.clientAuthentication
            }

            override fun lastError(): String? {
                return s.lastError
            }
        }
    }

    /**
     * Names and endpoint options go through NamesMapper and OptionsMapper, the reverse of the
     * conversions used in the read mapping above.
     */
    private fun map(subscription: QuerySubscription, isNew: Boolean): PersistedQuerySubscription {
        return PersistedQuerySubscription(
            subscription.id(),
            subscription.clientId(),
            subscription.componentName(),
            subscription.context(),
            NamesMapper.map(subscription.names()),
            subscription.endpoint().url(),
            subscription.endpoint().type(),
            OptionsMapper.map(subscription.endpoint().options()),
            subscription.enabled(),
            subscription.clientAuthenticationId(),
            subscription.serverAuthenticationId(),
            subscription.lastError(),
            isNew
        )
    }

    companion object {
        /**
         * Each replace or delete subscription writes its own AtomicReference under this key, so
         * concurrent calls do not share the stored old row.
         */
        const val OLD_SUBSCRIPTION_KEY: String = "OLD"
    }
}
