/*
 * Carries a token server authentication's id, name and token, built from a
 * TokenServerAuthenticationBase or turned into a PersistedTokenServerAuthentication with a fixed
 * true flag.
 */
package io.obrelia.synapse.storage.axonserver

import io.obrelia.synapse.base.TokenServerAuthenticationBase
import io.obrelia.synapse.storage.r2dbc.PersistedTokenServerAuthentication

data class AddServerAuthentication(
    val id: String,
    val name: String,
    val token: String
) {
    /**
     * The token is copied from axonServerToken, not from a field named token.
     */
    constructor(serverAuthenticationBase: TokenServerAuthenticationBase) : this(
        id = serverAuthenticationBase.id,
        name = serverAuthenticationBase.name,
        token = serverAuthenticationBase.axonServerToken
    )

    fun asPersistedTokenServerAuthentication() =
        PersistedTokenServerAuthentication(
            id,
            name,
            token,
            true
        )
}
