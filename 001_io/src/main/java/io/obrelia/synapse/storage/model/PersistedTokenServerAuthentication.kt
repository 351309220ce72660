/*
 * Row of server_authentication_token holding an id, a name and the server token copied from a
 * TokenServerAuthentication. As a Persistable, it lets save insert or update according to isNew.
 */
package io.obrelia.synapse.storage.model

import io.obrelia.synapse.security.TokenServerAuthentication
import org.springframework.beans.factory.annotation.Value
import org.springframework.data.annotation.Id
import org.springframework.data.annotation.Transient
import org.springframework.data.domain.Persistable
import org.springframework.data.relational.core.mapping.Table

@Table("server_authentication_token")
data class PersistedTokenServerAuthentication(
    @Id private val id: String,
    val name: String,
    var token: String,
    @Transient @Value("false") private val isNew: Boolean = true
) : Persistable<String> {
    constructor(auth: TokenServerAuthentication) : this(auth.id, auth.name, auth.axonServerToken, true)
    constructor(auth: TokenServerAuthentication, z: Boolean) : this(auth.id, auth.name, auth.axonServerToken, z)

    override fun getId(): String {
        return id
    }

    override fun isNew(): Boolean {
        return isNew
    }
}
