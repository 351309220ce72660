/*
 * Holds a query subscription's id, enabled flag and last error only.
 */
package io.obrelia.synapse.storage.axonserver

data class UpdateQuerySubscriptionStatus(
  val id: String,
  val enabled: Boolean,
  val lastError: String?
)
