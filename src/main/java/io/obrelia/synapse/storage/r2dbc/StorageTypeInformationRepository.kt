/*
 * Reactive CRUD access to StorageTypeInformation rows, keyed by their Long id.
 */
package io.obrelia.synapse.storage.r2dbc

import org.springframework.data.repository.reactive.ReactiveCrudRepository

interface StorageTypeInformationRepository: ReactiveCrudRepository<StorageTypeInformation, Long> {
}
