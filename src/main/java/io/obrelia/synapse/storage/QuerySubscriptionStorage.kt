package io.obrelia.synapse.storage

import io.obrelia.synapse.base.QuerySubscription
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

/**
 * Storage for query subscriptions, mirroring the command store, including the Mono<Void> results
 * of disable and enable.
 */
interface QuerySubscriptionStorage {

    fun add(subscription: QuerySubscription): Mono<QuerySubscription>
    fun update(subscription: QuerySubscription): Mono<QuerySubscription>
    fun find(id: String): Mono<QuerySubscription>
    fun findByContext(context: String): Flux<QuerySubscription>
    fun findAll(): Flux<QuerySubscription>
    fun delete(id: String): Mono<Void>
    fun registerListener(listener: (QuerySubscriptionUpdate) -> Unit)
    /**
     * The listener runs once the stored subscriptions are ready to be read, at once if they already
     * are.
     */
    fun registerReadyListener(listener: () -> Unit)

    fun disable(id: String, disableReason: String): Mono<Void>
    fun enable(id: String): Mono<Void>
}
