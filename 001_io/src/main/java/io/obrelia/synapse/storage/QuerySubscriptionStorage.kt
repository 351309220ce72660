/*
 * Reactive store for query handler subscriptions, found by id or context. Writes emit the
 * subscription, while delete, enable and disable only signal completion.
 */
package io.obrelia.synapse.storage

import io.obrelia.synapse.query.handler.QuerySubscription
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono
import java.util.function.Consumer

interface QuerySubscriptionStorage {

    fun add(subscription: QuerySubscription): Mono<QuerySubscription>

    fun update(subscription: QuerySubscription): Mono<QuerySubscription>

    fun find(id: String): Mono<QuerySubscription>

    fun findByContext(context: String): Flux<QuerySubscription>

    fun findAll(): Flux<QuerySubscription>

    fun delete(id: String): Mono<Void>

    /**
     * Listeners are a Consumer of QuerySubscriptionUpdate, like the event store; the command store
     * takes a Kotlin function instead.
     */
    fun registerListener(listener: Consumer<QuerySubscriptionUpdate>)

    fun disable(id: String): Mono<Void>

    fun enable(id: String): Mono<Void>
}
