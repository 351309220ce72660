/*
 * Holds a single id string, compared by value as a data class.
 */
package io.obrelia.synapse.storage.axonserver

data class DeleteEventSubscription(val id: String)
