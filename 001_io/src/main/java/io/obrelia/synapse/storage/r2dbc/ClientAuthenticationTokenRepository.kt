/*
 * Gives reactive, non-blocking CRUD access to stored client authentication tokens through Spring
 * Data, which supplies the implementation at runtime.
 */
package io.obrelia.synapse.storage.r2dbc

import io.obrelia.synapse.storage.model.PersistedTokenClientAuthentication
import org.springframework.data.repository.reactive.ReactiveCrudRepository
import org.springframework.stereotype.Repository

/**
 * Entities are keyed by a String identifier.
 */
@Repository
interface ClientAuthenticationTokenRepository : ReactiveCrudRepository<PersistedTokenClientAuthentication, String>
