/*
 * Holds a subscription id, its enabled flag and a lastError that may be null.
 */
package io.obrelia.synapse.storage.axonserver

internal data class UpdateEventSubscriptionStatus(
    val id: String,
    val enabled: Boolean,
    val lastError: String?
)
