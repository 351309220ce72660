/*
 * Stores a server authentication's name and token in the server_authentication_token table under
 * that authentication's id. Spring Data inserts or updates according to the transient isNew flag,
 * never by looking at the id.
 */
package io.obrelia.synapse.storage.r2dbc

import io.obrelia.synapse.base.TokenServerAuthenticationBase
import org.springframework.beans.factory.annotation.Value
import org.springframework.data.annotation.Id
import org.springframework.data.annotation.Transient
import org.springframework.data.domain.Persistable
import org.springframework.data.relational.core.mapping.Table

/**
 * The token column takes the axonServerToken value of the source authentication.
 */
@Table("server_authentication_token")
data class PersistedTokenServerAuthentication(
    @Id private val id: String,
    val name: String,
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
     * Marks the entity new, so saving it inserts a row.
     */
    constructor(auth: TokenServerAuthenticationBase) : this(auth.id, auth.name, auth.axonServerToken, true)

    /**
     * Passing false makes the save update the existing row with this id.
     */
    constructor(auth: TokenServerAuthenticationBase, isNew: Boolean) : this(auth.id, auth.name, auth.axonServerToken, isNew)

}
