/*
 * A named stored client authentication that reports its SynapseAuthenticationType and supplies a
 * TransportMutator whose type argument the caller chooses.
 */
package io.obrelia.synapse.storage.model

import io.obrelia.synapse.security.SynapseAuthenticationType
import io.obrelia.synapse.security.TransportMutator

interface ClientAuthentication : PersistedAuthentication {
    val name: String
    fun authenticationType(): SynapseAuthenticationType
    fun <T> transportMutator(): TransportMutator<T>
}
