/*
 * Keeps command subscriptions in a reactive repository and drives every change through events sent
 * to an event handler. The public add, update, delete, enable and disable methods only check the
 * repository and publish an event. The handlers registered in init apply each event to the
 * repository and tell the registered listeners. Reads go straight to the repository and wrap each
 * row with map. Listeners hear nothing until a SynapseConfigurationCaughtUpEvent arrives, so
 * events applied before that only update stored rows.
 */
package io.obrelia.synapse.storage.axonserver

import io.obrelia.synapse.base.CommandSubscription
import io.obrelia.synapse.base.Endpoint
import io.obrelia.synapse.exception.SubscriptionNotFoundException
import io.obrelia.synapse.storage.CommandSubscriptionStorage
import io.obrelia.synapse.storage.CommandSubscriptionUpdate
import io.obrelia.synapse.storage.ReadyListeners
import io.obrelia.synapse.storage.SynapseConfigurationCaughtUpEvent
import io.obrelia.synapse.storage.UpdateType
import io.obrelia.synapse.storage.r2dbc.CommandSubscriptionRepository
import io.obrelia.synapse.storage.r2dbc.PersistedCommandSubscription
import org.springframework.context.event.EventListener
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

class CommandSubscriptionStorageAS(private val commandSubscriptionRepository: CommandSubscriptionRepository,
                                       private val axonServerEventHandler: AxonServerEventHandler) :
    CommandSubscriptionStorage {
    /**
     * Change callbacks. Adding a listener while another thread notifies does not disturb the
     * running loop, because iteration uses a snapshot.
     */
    private val listeners = CopyOnWriteArrayList<(CommandSubscriptionUpdate) -> Unit>()
    // Listeners are only notified once the configuration has caught up
    private val ready = AtomicBoolean()
    /**
     * Holds the callbacks passed to registerReadyListener and fires them in on(), after ready is
     * set.
     */
    private val readyListeners = ReadyListeners()

    init {
        // Each event type is mapped to the private handler that writes it to the repository. This
        // is the only path by which the public methods change stored data.
        axonServerEventHandler.register(AddCommandSubscription::class.java, this::addCommandSubscription)
        axonServerEventHandler.register(UpdateCommandSubscription::class.java, this::updateCommandSubscription)
        axonServerEventHandler.register(DeleteCommandSubscription::class.java, this::deleteCommandSubscription)
        axonServerEventHandler.register(UpdateCommandSubscriptionStatus::class.java, this::updateStatus)
    }

    /**
     * Switches on listener notification once the configuration has caught up. Later handler runs
     * then emit updates.
     */
    @EventListener
    fun on(event: SynapseConfigurationCaughtUpEvent) {
        ready.set(true)
        readyListeners.ready()
    }

    override fun registerReadyListener(listener: () -> Unit) = readyListeners.register(listener)

    /**
     * Applies an enable or disable event. If no row has the id, nothing is saved and nobody is
     * notified.
     */
    private fun updateStatus(event: UpdateCommandSubscriptionStatus) {
        println("update status ${event.enabled}")
        commandSubscriptionRepository.findById(event.id).block()?.let { old ->
            val updated = with(old.copy()) {
                enabled = event.enabled
                lastError = event.lastError
                this
            }
            commandSubscriptionRepository.save(updated).block().let {
                if (ready.get()) {
                    val update = CommandSubscriptionUpdateImpl(UpdateType.UPDATE, map(old), map(it!!))
                    listeners.forEach { it(update) }
                }
            }
        }
    }

    /**
     * Removes the row only if it exists. The DELETE update carries the removed subscription as
     * oldSubscription, and its subscription is null.
     */
    private fun deleteCommandSubscription(deleteCommandSubscription: DeleteCommandSubscription) {
        commandSubscriptionRepository.findById(deleteCommandSubscription.id).block()?.let {
            commandSubscriptionRepository.deleteById(deleteCommandSubscription.id).block()
            if (ready.get()) {
                val update = CommandSubscriptionUpdateImpl(UpdateType.DELETE, map(it))
                listeners.forEach { it(update) }
            }
        }
    }

    /**
     * Saves the whole subscription from the event and passes asPersisted whether no row existed
     * before.
     */
    private fun updateCommandSubscription(event: UpdateCommandSubscription) {
        println("received event ${event.id}")
        val old = commandSubscriptionRepository.findById(event.id).block()
        commandSubscriptionRepository.save(event.asPersisted(old == null)).block()?.let {
            if (ready.get()) {
                // The type is UPDATE even when nothing was stored before. In that case
                // oldSubscription is null.
                val update = CommandSubscriptionUpdateImpl(UpdateType.UPDATE, old?.let { map(old) }, map(it))
                listeners.forEach { it(update) }
            }
        }
    }

    /**
     * Saves the new row. The ADD update leaves oldSubscription null.
     */
    private fun addCommandSubscription(event: AddCommandSubscription) {
        println("received event ${event.id}")
        commandSubscriptionRepository.save(event.asPersisted()).block()?.let {
            if (ready.get()) {
                val update = CommandSubscriptionUpdateImpl(UpdateType.ADD, subscription = map(it))
                listeners.forEach { it(update) }
            }
        }
    }

    /**
     * Once the publish completes, this reads the subscription back from the repository. If it is
     * not stored yet, find fails with SubscriptionNotFoundException.
     */
    override fun add(subscription: CommandSubscription): Mono<CommandSubscription> {
        return axonServerEventHandler.publish(AddCommandSubscription(subscription)).then(find(subscription.id()))
    }

    override fun update(subscription: CommandSubscription): Mono<CommandSubscription> {
        // Fails with SubscriptionNotFoundException before publishing if the id is unknown. An
        // update therefore never creates a subscription through this method.
        return commandSubscriptionRepository.findById(subscription.id())
                .switchIfEmpty(Mono.error(SubscriptionNotFoundException("subscription ${subscription.id()} not found")))
                .flatMap { axonServerEventHandler.publish(UpdateCommandSubscription(subscription)) }
                .then(find(subscription.id()))
    }

    /**
     * An empty repository result becomes a SubscriptionNotFoundException, not an empty Mono.
     */
    override fun find(id: String): Mono<CommandSubscription> {
        return commandSubscriptionRepository.findById(id)
                .switchIfEmpty(Mono.error(SubscriptionNotFoundException("subscription not found")))
                .map(this::map)

    }

    override fun findByContext(context: String): Flux<CommandSubscription> {
        return commandSubscriptionRepository.findAllByContext(context).map(this::map)
    }

    override fun findAll(): Flux<CommandSubscription> {
        return commandSubscriptionRepository.findAll().map(this::map)
    }

    /**
     * The existence check runs first, so deleting an unknown id errors instead of publishing an
     * event.
     */
    override fun delete(id: String): Mono<Void> {
        return commandSubscriptionRepository.findById(id)
                .switchIfEmpty(Mono.error(SubscriptionNotFoundException("subscription $id not found")))
                .flatMap { axonServerEventHandler.publish(DeleteCommandSubscription(id)) }
    }

    override fun registerListener(listener: (CommandSubscriptionUpdate) -> Unit) {
        listeners.add(listener)
    }

    /**
     * Publishes a status event with enabled=false and the reason as lastError. updateStatus
     * applies it.
     */
    override fun disable(id: String, reason: String): Mono<Void> {
        return commandSubscriptionRepository.findById(id).switchIfEmpty(Mono.error(SubscriptionNotFoundException("subscription $id not found")))
                .flatMap { axonServerEventHandler.publish(UpdateCommandSubscriptionStatus(id, false, reason)) }
    }

    override fun enable(id: String): Mono<Void> {
        return commandSubscriptionRepository.findById(id).switchIfEmpty(Mono.error(SubscriptionNotFoundException("subscription $id not found")))
                .flatMap { axonServerEventHandler.publish(UpdateCommandSubscriptionStatus(id, true, null)) }
    }

    /**
     * Wraps the stored row in a view. Each getter reads the row's field when called, not when map
     * runs.
     */
    private fun map(persistedCommandSubscription: PersistedCommandSubscription): CommandSubscription {
        return object : CommandSubscription {
            override fun maxConcurrency(): Int {
                return persistedCommandSubscription.maxConcurrency
            }

            override fun serverAuthenticationId(): String? {
                return persistedCommandSubscription.serverAuthentication
            }

            override fun clientAuthenticationId(): String? {
                return persistedCommandSubscription.clientAuthentication
            }

            override fun lastError(): String? {
                return persistedCommandSubscription.lastError
            }

            override fun enabled(): Boolean {
                return persistedCommandSubscription.enabled
            }

            override fun id(): String {
                return persistedCommandSubscription.id
            }

            override fun endpoint(): Endpoint {
                return object : Endpoint {
                    override fun type(): String {
                        // Nullable columns are asserted with !!. A null value throws
                        // NullPointerException when the getter is called, not when the view is
                        // built.
                        return persistedCommandSubscription.endpointType!!
                    }

                    override fun url(): String {
                        return persistedCommandSubscription.endpointUrl!!
                    }

                    override fun options(): Map<String, String> {
                        // Stored options and names are converted by OptionsMapper and NamesMapper
                        // on every call.
                        return OptionsMapper.map(persistedCommandSubscription.endpointOptions)
                    }

                }
            }

            override fun loadFactor(): Int {
                return persistedCommandSubscription.loadFactor!!
            }

            override fun context(): String {
                return persistedCommandSubscription.context!!
            }

            override fun componentName(): String {
                return persistedCommandSubscription.componentName!!
            }

            override fun clientId(): String {
                return persistedCommandSubscription.clientId!!
            }

            override fun names(): Set<String> {
                return NamesMapper.map(persistedCommandSubscription.names)
            }

        }

    }

}
