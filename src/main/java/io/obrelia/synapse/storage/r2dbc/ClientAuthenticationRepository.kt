/*
 * Reactive Spring Data CRUD repository for persisted client authentication metadata, keyed by a
 * String id.
 */
package io.obrelia.synapse.storage.r2dbc

import org.springframework.data.repository.reactive.ReactiveCrudRepository
import org.springframework.stereotype.Repository

@Repository
interface ClientAuthenticationRepository :  ReactiveCrudRepository<PersistedClientAuthenticationMeta, String>
