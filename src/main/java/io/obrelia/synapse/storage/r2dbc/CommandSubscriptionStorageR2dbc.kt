/*
 * Stores command subscriptions through a reactive repository and converts between the
 * CommandSubscription interface and the PersistedCommandSubscription entity in both directions.
 * Reads only map entities, while add, update, enable, disable and delete notify the registered
 * update listeners once the repository call has finished. update, enable and disable all go
 * through replace. It loads the entity by id, keeps a copy of the old state in the Reactor
 * context, applies a change, saves the result and then reports both the new and the old value.
 * Ready listeners are released when the configuration caught-up event arrives.
 */
package io.obrelia.synapse.storage.r2dbc

import io.obrelia.synapse.base.CommandSubscription
import io.obrelia.synapse.base.Endpoint
import io.obrelia.synapse.exception.SubscriptionNotFoundException
import io.obrelia.synapse.storage.CommandSubscriptionStorage
import io.obrelia.synapse.storage.CommandSubscriptionUpdate
import io.obrelia.synapse.storage.ReadyListeners
import io.obrelia.synapse.storage.SynapseConfigurationCaughtUpEvent
import io.obrelia.synapse.storage.UpdateType
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import org.springframework.context.event.EventListener
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono
import reactor.kotlin.core.publisher.toMono
import reactor.util.context.ContextView

class CommandSubscriptionStorageR2dbc(private val repository: CommandSubscriptionRepository) : CommandSubscriptionStorage {

    companion object {
        /**
         * Key under which delete and replace put a fresh AtomicReference into the Reactor context,
         * so the pre-change entity is kept separately for each subscription.
         */
        const val OLD_SUBSCRIPTION_KEY = "OLD"
    }
    /**
     * Because this is a copy-on-write list, invokeListeners iterates over a snapshot, so a
     * listener registered during a notification does not disturb the loop in progress.
     */
    private val updateListeners = CopyOnWriteArrayList<(CommandSubscriptionUpdate) -> Unit>()
    private val readyListeners = ReadyListeners()

    override fun add(subscription: CommandSubscription): Mono<CommandSubscription> {
        // The mapping is deferred into fromSupplier, so reading the subscription's accessors
        // happens at subscribe time and any exception becomes an error signal; isNew is passed as
        // true here and as false in update.
        return Mono.fromSupplier { subscription.map(true) }
            .flatMap { repository.save(it) }
            .map { it.map() }
            .doOnNext { invokeListeners(UpdateType.ADD, it, null) }
    }

    fun invokeListeners(type: UpdateType, newValue: CommandSubscription?, oldValue: CommandSubscription?) {
        // Listeners run synchronously on the thread that emitted the saved value; if a listener
        // throws inside the calling doOnNext, the returned Mono fails with that exception.
        updateListeners.forEach { it(CommandSubscriptionUpdateDO(type, newValue, oldValue)) }
    }

    override fun update(subscription: CommandSubscription): Mono<CommandSubscription> {
        // The loaded entity is ignored and replaced wholesale, but the lookup still runs, so an
        // unknown id fails with SubscriptionNotFoundException before anything is saved.
        return replace(subscription.id()) {
            subscription.map(false)
        }
    }

    override fun find(id: String): Mono<CommandSubscription> {
        return repository.findById(id).map { it.map() }
    }

    override fun findByContext(context: String): Flux<CommandSubscription> {
        return repository.findAllByContext(context).map { it.map() }
    }

    override fun findAll(): Flux<CommandSubscription> {
        return repository.findAll().map { it.map() }
    }

    override fun delete(id: String): Mono<Void> {
        // The entity is read before it is deleted because it cannot be loaded afterwards, and the
        // DELETE event needs it as the old value, with null as the new one.
        return Mono.deferContextual { contextView ->
            repository.findById(id)
                .switchIfEmpty(Mono.error(SubscriptionNotFoundException("$id not found")))
                .doOnNext { old(contextView).set(it) }
                .flatMap(repository::delete)
                .doOnSuccess { invokeListeners(UpdateType.DELETE, null, old(contextView).get().map()) }
        }.contextWrite { context -> context.put(OLD_SUBSCRIPTION_KEY, AtomicReference<PersistedCommandSubscription>()) }
    }

    // Holds the subscription as it was stored before the current change
    fun old(contextView: ContextView): AtomicReference<PersistedCommandSubscription> = contextView.get(OLD_SUBSCRIPTION_KEY)


    override fun registerListener(listener: (CommandSubscriptionUpdate) -> Unit) {
        updateListeners.add(listener)
    }

    /**
     * The local database is ready as soon as the storage type check has passed.
     */
    @EventListener
    fun on(event: SynapseConfigurationCaughtUpEvent) = readyListeners.ready()

    /**
     * Registration and release are delegated to ReadyListeners, which the caught-up event handler
     * above triggers.
     */
    override fun registerReadyListener(listener: () -> Unit) = readyListeners.register(listener)

    override fun disable(id: String, reason: String): Mono<Void> {
        return replace(id) {
            // The entity is mutated in place, which is why replace copies it first; for example,
            // disabling an enabled subscription with reason "timeout" reports old enabled=true,
            // lastError=null and new enabled=false, lastError="timeout".
            it.enabled = false
            it.lastError = reason
            it
        }.then()
    }

    override fun enable(id: String): Mono<Void> {
        return replace(id) {
            // Re-enabling also clears the recorded error, so a later read returns null from
            // lastError.
            it.enabled = true
            it.lastError = null
            it
        }.then()
    }


    private fun replace(
        id: String,
        function: (s: PersistedCommandSubscription) -> PersistedCommandSubscription
    ): Mono<CommandSubscription> {
        // The AtomicReference is put into the Reactor context by contextWrite below, so each
        // subscription to the returned Mono gets its own holder; a copy of the previous value is
        // captured before the function mutates or replaces the entity, and is read back when
        // notifying listeners.
        return Mono.deferContextual { contextView ->
            repository.findById(id)
                .switchIfEmpty(SubscriptionNotFoundException("$id not found").toMono())

                .doOnNext { old(contextView).set(it.copy()) }
                .map(function)
                .flatMap(repository::save)
                .map { it.map() }
                .doOnNext { invokeListeners(UpdateType.UPDATE, it, old(contextView).get().map()) }
        }.contextWrite { context ->
            context.put(OLD_SUBSCRIPTION_KEY, AtomicReference<PersistedCommandSubscription>())
        }

    }

    /**
     * The result is a live view, not a snapshot: each accessor reads the entity's field at the
     * time of the call, and the accessors using !! throw if that column is null.
     */
    private fun PersistedCommandSubscription.map(): CommandSubscription = object : CommandSubscription {
        override fun id(): String {
            return this@map.id
        }

        override fun loadFactor(): Int {
            return this@map.loadFactor!!
        }

        override fun endpoint(): Endpoint {
            return object : Endpoint {
                override fun url(): String {
                    return this@map.endpointUrl!!
                }

                override fun type(): String {
                    return this@map.endpointType!!
                }

                override fun options(): Map<String, String> {
                    return OptionsMapper.map(this@map.endpointOptions)
                }

            }
        }

        override fun names(): Set<String> {
            return NamesMapper.map(this@map.names)
        }

        override fun clientId(): String {
            return this@map.clientId!!
        }

        override fun componentName(): String {
            return this@map.componentName!!
        }

        override fun context(): String {
            return this@map.context!!
        }

        override fun enabled(): Boolean {
            return this@map.enabled
        }

        override fun serverAuthenticationId(): String? {
            return this@map.serverAuthentication
        }

        override fun clientAuthenticationId(): String? {
            return this@map.clientAuthentication
        }

        override fun lastError(): String? {
            return this@map.lastError
        }

        override fun maxConcurrency(): Int {
            return this@map.maxConcurrency
        }
    }


    /**
     * ADD events carry only subscription, DELETE events carry only oldSubscription, and UPDATE
     * events carry both.
     */
    data class CommandSubscriptionUpdateDO(
        val type: UpdateType,
        val subscription: CommandSubscription?,
        val oldSubscription: CommandSubscription?
    ) : CommandSubscriptionUpdate {
        override fun type(): UpdateType {
            return type
        }

        override fun subscription(): CommandSubscription? {
            return subscription
        }

        override fun oldSubscription(): CommandSubscription? {
            return oldSubscription
        }
    }

    /**
     * Nested values such as names and endpoint options are flattened through NamesMapper and
     * OptionsMapper, the inverse of the mapping used when an entity is read back.
     */
    private fun CommandSubscription.map(isNew: Boolean) = PersistedCommandSubscription(
        id = id(),
        clientId = clientId(),
        componentName = componentName(),
        context = context(),
        names = NamesMapper.map(names()),
        endpointUrl = endpoint().url(),
        endpointType = endpoint().type(),
        endpointOptions = OptionsMapper.map(endpoint().options()),
        loadFactor = loadFactor(),
        enabled = enabled(),
        clientAuthentication = this.clientAuthenticationId(),
        serverAuthentication = this.serverAuthenticationId(),
        lastError = lastError(),
        maxConcurrency = maxConcurrency(),
        isNew = isNew
    )
}
