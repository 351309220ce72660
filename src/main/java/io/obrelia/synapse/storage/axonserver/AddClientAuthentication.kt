/*
 * Carries one token-based client authentication and splits it into two persisted records: a
 * metadata record holding id, name and type, and a separate token record. Both records share the
 * same id.
 */
package io.obrelia.synapse.storage.axonserver

import io.obrelia.synapse.base.SynapseAuthenticationType
import io.obrelia.synapse.base.TokenClientAuthenticationBase
import io.obrelia.synapse.storage.r2dbc.PersistedClientAuthenticationMeta
import io.obrelia.synapse.storage.r2dbc.PersistedTokenClientAuthentication

data class AddClientAuthentication(
    val id: String,
    val name: String,
    val type: SynapseAuthenticationType,
    val token: String
) {
    /**
     * Reads authenticationType() and token() once at construction, so this copy keeps the values
     * the source returned at that moment.
     */
    constructor(clientAuthentication: TokenClientAuthenticationBase) : this(
        clientAuthentication.id,
        clientAuthentication.name,
        clientAuthentication.authenticationType(),
        clientAuthentication.token()
    )

    fun asPersistedClientAuthenticationMeta(): PersistedClientAuthenticationMeta {
        return PersistedClientAuthenticationMeta(
            id,
            name,
            type,
            true
        )
    }

    /**
     * The token appears only in this record and never in the metadata record. Both builders pass
     * the same fixed true as their last argument, so the two records agree on that flag.
     */
    fun asPersistedClientAuthentication(): PersistedTokenClientAuthentication {
        return PersistedTokenClientAuthentication(
            id,
            token,
            true
        )
    }
}
