/*
 * Reactive Spring Data CRUD repository for persisted token client authentications, keyed by a
 * String id.
 */
package io.obrelia.synapse.storage.r2dbc

import org.springframework.data.repository.reactive.ReactiveCrudRepository
import org.springframework.stereotype.Repository

@Repository
interface ClientAuthenticationTokenRepository : ReactiveCrudRepository<PersistedTokenClientAuthentication, String>
