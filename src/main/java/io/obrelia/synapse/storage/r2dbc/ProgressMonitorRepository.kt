/*
 * Reactive CRUD access to ProgressMonitor records, keyed by a String identifier.
 */
package io.obrelia.synapse.storage.r2dbc

import org.springframework.data.repository.reactive.ReactiveCrudRepository

interface ProgressMonitorRepository : ReactiveCrudRepository<ProgressMonitor, String> {
}
