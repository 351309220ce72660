/*
 * Reactive CRUD repository for command subscriptions by String id, plus a derived lookup of every
 * row with a given context.
 */
package io.obrelia.synapse.storage.r2dbc

import org.springframework.data.repository.reactive.ReactiveCrudRepository
import reactor.core.publisher.Flux

interface CommandSubscriptionRepository: ReactiveCrudRepository<PersistedCommandSubscription, String> {

    fun findAllByContext(context: String): Flux<PersistedCommandSubscription>
}
