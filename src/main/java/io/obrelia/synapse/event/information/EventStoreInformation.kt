/*
 * Read-only pair of first and last event tokens describing the store.
 */
package io.obrelia.synapse.event.information

interface EventStoreInformation {
    fun firstEventToken(): Long
    fun lastEventToken(): Long
}
