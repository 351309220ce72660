package io.obrelia.synapse.storage.r2dbc

import org.springframework.data.repository.reactive.ReactiveCrudRepository
import reactor.core.publisher.Flux

interface EventSubscriptionRepository: ReactiveCrudRepository<PersistedEventSubscription, String> {

    /**
     * Derived query on the context column; returns every event subscription of that context,
     * including disabled ones.
     */
    fun findAllByContext(context: String): Flux<PersistedEventSubscription>
}
