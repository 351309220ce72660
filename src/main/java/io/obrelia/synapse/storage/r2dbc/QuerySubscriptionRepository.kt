/*
 * Reactive CRUD store for persisted query subscriptions, keyed by String.
 */
package io.obrelia.synapse.storage.r2dbc

import org.springframework.data.repository.reactive.ReactiveCrudRepository
import reactor.core.publisher.Flux

interface QuerySubscriptionRepository : ReactiveCrudRepository<PersistedQuerySubscription, String> {
    /**
     * Query derived from the method name; matches on context.
     */
    fun findAllByContext(context: String): Flux<PersistedQuerySubscription>
}
