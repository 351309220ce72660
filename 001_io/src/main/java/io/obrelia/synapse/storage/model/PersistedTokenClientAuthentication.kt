/*
 * Row of client_authentication_token pairing an id with its token. As a Persistable, its transient
 * isNew flag decides whether save inserts or updates.
 */
package io.obrelia.synapse.storage.model

import io.obrelia.synapse.security.TokenClientAuthentication
import org.springframework.beans.factory.annotation.Value
import org.springframework.data.annotation.Id
import org.springframework.data.annotation.Transient
import org.springframework.data.domain.Persistable
import org.springframework.data.relational.core.mapping.Table

@Table("client_authentication_token")
data class PersistedTokenClientAuthentication(
    @Id private var id: String,
    var token: String,
    @Transient @Value("false") private val isNew: Boolean = true
) : Persistable<String> {
    constructor(auth: TokenClientAuthentication) : this(auth.id, auth.token, true)
    /**
     * The default and the one-argument form mark the row as new, so save inserts. Pass z as false
     * to update an existing id.
     */
    constructor(auth: TokenClientAuthentication, z: Boolean) : this(auth.id, auth.token, z)

    override fun getId(): String {
        return id
    }

    override fun isNew(): Boolean {
        return isNew
    }
}
