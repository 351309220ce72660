/*
 * Holds a token client authentication's id, name, type and token, taken from a
 * TokenClientAuthenticationBase. It splits them into two persisted records sharing the same id: a
 * metadata record and a token record.
 */
package io.obrelia.synapse.storage.axonserver

import io.obrelia.synapse.base.SynapseAuthenticationType
import io.obrelia.synapse.base.TokenClientAuthenticationBase
import io.obrelia.synapse.storage.r2dbc.PersistedClientAuthenticationMeta
import io.obrelia.synapse.storage.r2dbc.PersistedTokenClientAuthentication

data class UpdateClientAuthentication(
    val id: String,
    val name: String,
    val type: SynapseAuthenticationType,
    val token: String
) {
    constructor(clientAuthentication: TokenClientAuthenticationBase) : this(
        clientAuthentication.id,
        clientAuthentication.name,
        clientAuthentication.authenticationType(),
        clientAuthentication.token()
    )

    /**
     * Both conversions set isNew to false, marking the records as existing rather than newly
     * created.
     */
    fun asPersistedClientAuthenticationMeta(): PersistedClientAuthenticationMeta {
        return PersistedClientAuthenticationMeta(
            id = id,
            name = name,
            authenticationType = type,
            isNew = false
        )
    }

    fun asPersistedClientAuthentication(): PersistedTokenClientAuthentication {
        return PersistedTokenClientAuthentication(
            id = id,
            token = token,
            isNew = false
        )
    }
}
