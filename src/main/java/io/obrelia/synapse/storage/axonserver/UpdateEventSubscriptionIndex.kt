/*
 * Holds only a subscription id paired with a Long index.
 */
package io.obrelia.synapse.storage.axonserver

internal data class UpdateEventSubscriptionIndex(
    val id: String,
    val index: Long
)
