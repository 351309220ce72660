package io.obrelia.synapse.storage.r2dbc

import org.springframework.data.r2dbc.repository.Modifying
import org.springframework.data.r2dbc.repository.Query
import org.springframework.data.repository.reactive.ReactiveCrudRepository
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

interface EventSubscriptionRepository: ReactiveCrudRepository<PersistedEventSubscription, String> {

    /**
     * Derived query on the context column; returns every event subscription of that context,
     * including disabled ones.
     */
    fun findAllByContext(context: String): Flux<PersistedEventSubscription>

    /**
     * Sets the next index alone, so a change of the other columns made meanwhile, such as a
     * disable, is kept; emits the number of rows changed.
     */
    @Modifying
    @Query("UPDATE event_subscription SET next_index = :next WHERE id = :id")
    fun updateNextIndex(id: String, next: Long): Mono<Int>
}
