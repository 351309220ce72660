/*
 * Declares reactive operations to register, change, remove, list, fetch and enable or disable
 * event subscriptions. Most of them are keyed by a context and a handler id, and subscribe yields
 * a String.
 */
package io.obrelia.synapse.event.handler

import io.obrelia.synapse.base.EventSubscription
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

interface EventHandlerAdmin {
    fun subscribe(eventSubscription: EventSubscription): Mono<String>

    fun update(eventSubscription: EventSubscription): Mono<Void>

    fun unsubscribe(context: String, id: String): Mono<Void>

    fun list(context: String): Flux<EventSubscription>

    fun listAll(): Flux<EventSubscription>

    fun get(context: String, eventHandlerId: String): Mono<EventSubscription>

    fun enable(context: String, eventHandlerId: String, enabled: Boolean): Mono<Void>
}
