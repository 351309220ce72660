/*
 * Holds a named client token with an id. It is built either directly or from a prototype plus a
 * caller-supplied id, and can produce copies whose token has been transformed.
 */
package io.obrelia.synapse.security

import io.obrelia.synapse.base.PersistedAuthentication
import io.obrelia.synapse.base.SynapseAuthenticationType
import io.obrelia.synapse.base.TokenClientAuthenticationBase
import io.obrelia.synapse.model.ClientAuthenticationTokenPrototype

data class TokenClientAuthentication(
    override val id: String,
    override val name: String,
    var token: String
) : TokenClientAuthenticationBase {
    override fun token(): String = token
    override fun authenticationType(): SynapseAuthenticationType = SynapseAuthenticationType.TOKEN

    @Suppress("UNCHECKED_CAST")
    override fun <T : PersistedAuthentication> replaceSensitiveData(replacementFunction: (String) -> String): T =
        copy(token = replacementFunction(token)) as T

    constructor(auth: ClientAuthenticationTokenPrototype, id: String) : this(
        id,
        auth.name,
        auth.token
    )
}
