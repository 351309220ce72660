/*
 * A named stored authentication that carries a server token beside its inherited id.
 */
package io.obrelia.synapse.storage.model

interface ServerAuthentication : PersistedAuthentication {
    val name: String
    val axonServerToken: String
}
