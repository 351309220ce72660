/*
 * Stores a named token for calling Axon Server. Callers read it through axonServerToken, while the
 * backing field stays private.
 */
package io.obrelia.synapse.security

import io.obrelia.synapse.base.PersistedAuthentication
import io.obrelia.synapse.base.TokenServerAuthenticationBase
import io.obrelia.synapse.model.ServerAuthenticationTokenPrototype

data class TokenServerAuthentication(
    override val id: String,
    override val name: String,
    private val token: String
) : TokenServerAuthenticationBase {
    constructor(auth: ServerAuthenticationTokenPrototype, id: String) : this(
        id,
        auth.name,
        auth.token,
    )

    override val axonServerToken: String
        get() = token

    @Suppress("UNCHECKED_CAST")
    override fun <T : PersistedAuthentication> replaceSensitiveData(replacementFunction: (String) -> String): T =
        copy(token = replacementFunction(token)) as T
}
