/*
 * Reactive store for command handler subscriptions, found by id or by context. registerListener
 * takes a callback that receives CommandSubscriptionUpdate values. Enable and disable switch a
 * subscription by id and return no subscription.
 */
package io.obrelia.synapse.storage

import io.obrelia.synapse.command.handler.CommandSubscription
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

interface CommandSubscriptionStorage {
    fun add(subscription: CommandSubscription): Mono<CommandSubscription>
    fun update(subscription: CommandSubscription): Mono<CommandSubscription>
    fun find(id: String): Mono<CommandSubscription>
    fun findByContext(context: String): Flux<CommandSubscription>
    fun findAll(): Flux<CommandSubscription>
    fun delete(id: String): Mono<Void>
    fun registerListener(listener: (CommandSubscriptionUpdate) -> Unit)
    fun disable(id: String): Mono<Void>
    fun enable(id: String): Mono<Void>
}
