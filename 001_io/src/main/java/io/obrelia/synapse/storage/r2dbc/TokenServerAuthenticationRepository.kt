/*
 * Declares a reactive CRUD repository for PersistedTokenServerAuthentication records keyed by
 * String ids, marked as a Spring repository.
 */
package io.obrelia.synapse.storage.r2dbc

import io.obrelia.synapse.storage.model.PersistedTokenServerAuthentication

import org.springframework.data.repository.reactive.ReactiveCrudRepository
import org.springframework.stereotype.Repository

@Repository
interface TokenServerAuthenticationRepository : ReactiveCrudRepository<PersistedTokenServerAuthentication, String>
