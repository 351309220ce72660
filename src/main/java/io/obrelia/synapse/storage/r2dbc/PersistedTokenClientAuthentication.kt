/*
 * Stores the token of a client authentication in the client_authentication_token table, keyed by
 * the same id as that authentication.
 */
package io.obrelia.synapse.storage.r2dbc

import io.obrelia.synapse.base.TokenClientAuthenticationBase
import org.springframework.beans.factory.annotation.Value
import org.springframework.data.annotation.Id
import org.springframework.data.annotation.Transient
import org.springframework.data.domain.Persistable
import org.springframework.data.relational.core.mapping.Table

@Table("client_authentication_token")
data class PersistedTokenClientAuthentication(
    @Id private var id: String,
    var token: String,
    @Value("false") @Transient private val isNew: Boolean = true
) : Persistable<String> {

    override fun getId(): String {
        return id
    }

    override fun isNew(): Boolean {
        return isNew
    }

    /**
     * Always marks the entity new, so saving it inserts a row.
     */
    constructor(auth: TokenClientAuthenticationBase) : this(auth.id, auth.token(), true)

    constructor(auth: TokenClientAuthenticationBase, isNew: Boolean) : this(auth.id, auth.token(), isNew)

}
