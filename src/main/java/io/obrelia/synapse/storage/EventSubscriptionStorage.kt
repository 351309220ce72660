/*
 * Declares reactive storage for EventSubscription records keyed by string id, with lookup by
 * context, enabling and disabling with a reason, and listeners that receive
 * EventSubscriptionUpdate changes.
 */
package io.obrelia.synapse.storage

import io.obrelia.synapse.base.EventSubscription
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

interface EventSubscriptionStorage {

    fun add(subscription: EventSubscription): Mono<EventSubscription>
    fun withNext(id: String, next: Long): Mono<EventSubscription>
    fun find(id: String): Mono<EventSubscription>
    fun findByContext(context: String): Flux<EventSubscription>
    fun findAll(): Flux<EventSubscription>
    fun delete(id: String): Mono<Void>
    fun registerListener(listener: (EventSubscriptionUpdate) -> Unit)

    fun disabled(id: String, reason: String): Mono<Void>
    fun enabled(id: String): Mono<Void>

    /**
     * Unlike add and withNext, this completes empty instead of emitting the stored subscription.
     */
    fun update(eventSubscription: EventSubscription): Mono<Void>
}
