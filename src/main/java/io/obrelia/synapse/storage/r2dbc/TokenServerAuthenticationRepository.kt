/*
 * Reactive CRUD store for persisted token server authentication, keyed by String.
 */
package io.obrelia.synapse.storage.r2dbc

import org.springframework.data.repository.reactive.ReactiveCrudRepository
import org.springframework.stereotype.Repository

@Repository
interface TokenServerAuthenticationRepository: ReactiveCrudRepository<PersistedTokenServerAuthentication, String> {
}
