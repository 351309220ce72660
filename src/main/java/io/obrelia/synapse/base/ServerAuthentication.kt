/*
 * A persisted server authentication carrying a name and an Axon Server token.
 */
package io.obrelia.synapse.base

interface ServerAuthentication : PersistedAuthentication {
    val name: String
    val axonServerToken: String
}
