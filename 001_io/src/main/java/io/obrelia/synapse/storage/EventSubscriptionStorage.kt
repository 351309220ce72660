/*
 * Reactive store for event handler subscriptions, found by id or context, with listeners
 * registered as a Consumer of EventSubscriptionUpdate. Unlike the command and query stores, update
 * emits nothing.
 */
package io.obrelia.synapse.storage

import io.obrelia.synapse.event.handler.EventSubscription
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono
import java.util.function.Consumer

interface EventSubscriptionStorage {
    fun add(subscription: EventSubscription): Mono<EventSubscription>
    /**
     * Takes the subscription id and a Long next value, and emits an EventSubscription.
     */
    fun withNext(id: String, next: Long): Mono<EventSubscription>
    fun find(id: String): Mono<EventSubscription>
    fun findByContext(context: String): Flux<EventSubscription>
    fun findAll(): Flux<EventSubscription>
    fun delete(id: String): Mono<Void>
    fun registerListener(listener: Consumer<EventSubscriptionUpdate>)
    /**
     * Disabling an event subscription takes a reason string, which the command and query stores do
     * not ask for.
     */
    fun disabled(id: String, reason: String): Mono<Void>
    fun enabled(id: String): Mono<Void>
    fun update(eventSubscription: EventSubscription): Mono<Void>
}
