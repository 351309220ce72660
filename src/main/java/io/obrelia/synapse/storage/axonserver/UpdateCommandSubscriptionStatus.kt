/*
 * Holds a subscription id, its enabled flag and nullable last error.
 */
package io.obrelia.synapse.storage.axonserver

data class UpdateCommandSubscriptionStatus(
    val id: String,
    val enabled: Boolean,
    val lastError: String?
)
