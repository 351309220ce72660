/*
 * Token-based client credential whose name comes from a meta record and whose id and token come
 * from the token record; replaceSensitiveData returns a copy with only the token changed.
 */
package io.obrelia.synapse.storage.r2dbc

import io.obrelia.synapse.base.PersistedAuthentication
import io.obrelia.synapse.base.SynapseAuthenticationType
import io.obrelia.synapse.base.TokenClientAuthenticationBase

data class TokenClientAuthentication(
    override val id: String,
    override val name: String,
    private val token: String,
): TokenClientAuthenticationBase {

    constructor(meta: PersistedClientAuthenticationMeta,
                authentication: PersistedTokenClientAuthentication
    ) : this(authentication.id,
        meta.name,
        authentication.token,
    )

    override fun token(): String = this.token
    override fun authenticationType(): SynapseAuthenticationType = SynapseAuthenticationType.TOKEN

    /**
     * The copy is cast unchecked to the caller's T, so a T this class does not implement fails
     * only where the result is used.
     */
    override fun <T: PersistedAuthentication> replaceSensitiveData(replacementFunction: (String) -> String) = copy(
        token = replacementFunction(token),
    ) as T
}
