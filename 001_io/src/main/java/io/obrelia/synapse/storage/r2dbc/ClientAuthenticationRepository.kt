package io.obrelia.synapse.storage.r2dbc

import io.obrelia.synapse.storage.model.PersistedClientAuthenticationMeta

import org.springframework.data.repository.reactive.ReactiveCrudRepository
import org.springframework.stereotype.Repository

/**
 * Reactive CRUD repository for client authentication metadata.
 */
@Repository
interface ClientAuthenticationRepository : ReactiveCrudRepository<PersistedClientAuthenticationMeta, String>
