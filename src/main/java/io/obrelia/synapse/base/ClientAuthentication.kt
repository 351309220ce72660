/*
 * A persisted authentication that adds a display name and a token or TLS type.
 */
package io.obrelia.synapse.base

interface ClientAuthentication : PersistedAuthentication {
    val name: String
    fun authenticationType(): SynapseAuthenticationType
}
