/*
 * Event payload that carries only the id of a client authentication to delete.
 */
package io.obrelia.synapse.storage.axonserver

data class DeleteClientAuthentication(val id: String)
