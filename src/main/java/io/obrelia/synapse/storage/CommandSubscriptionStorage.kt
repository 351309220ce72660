package io.obrelia.synapse.storage

import io.obrelia.synapse.base.CommandSubscription
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

/**
 * Storage for command subscriptions; listeners registered here receive a CommandSubscriptionUpdate
 * for each change.
 */
interface CommandSubscriptionStorage {

    fun add(subscription: CommandSubscription): Mono<CommandSubscription>
    fun update(subscription: CommandSubscription): Mono<CommandSubscription>
    fun find(id: String): Mono<CommandSubscription>
    fun findByContext(context: String): Flux<CommandSubscription>
    fun findAll(): Flux<CommandSubscription>
    fun delete(id: String): Mono<Void>
    fun registerListener(listener: (CommandSubscriptionUpdate) -> Unit)
    /**
     * The listener runs once the stored subscriptions are ready to be read, at once if they already
     * are.
     */
    fun registerReadyListener(listener: () -> Unit)

    /**
     * The reason is stored with the subscription; enable takes no reason because it reverses this.
     */
    fun disable(id: String, reason: String): Mono<Void>
    fun enable(id: String): Mono<Void>

}
