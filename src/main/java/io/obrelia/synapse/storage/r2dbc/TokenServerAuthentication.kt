/*
 * Token credential for a server connection, built from a PersistedTokenServerAuthentication, that
 * exposes its private token only through axonServerToken.
 */
package io.obrelia.synapse.storage.r2dbc

import io.obrelia.synapse.base.PersistedAuthentication
import io.obrelia.synapse.base.TokenServerAuthenticationBase

data class TokenServerAuthentication(override val id: String, override val name: String, private val token: String):
    TokenServerAuthenticationBase {

    override val axonServerToken: String
        get() = token

    constructor(persistedTokenServerAuthentication: PersistedTokenServerAuthentication): this(
        id = persistedTokenServerAuthentication.id,
        name = persistedTokenServerAuthentication.name,
        token = persistedTokenServerAuthentication.token
    )

    /**
     * Only the token passes through replacementFunction; the copy keeps id and name and is cast
     * unchecked to T.
     */
    override fun <T: PersistedAuthentication> replaceSensitiveData(replacementFunction: (String) -> String): T = copy(
        token = replacementFunction(token),
    ) as T
}
