/*
 * Maps a ClientAuthentication to one row of the client_authentication table, keeping only its id,
 * name and authentication type. It implements Persistable, so Spring Data picks insert or update
 * from the isNew flag instead of from the id, which is always supplied.
 */
package io.obrelia.synapse.storage.r2dbc

import io.obrelia.synapse.base.ClientAuthentication
import io.obrelia.synapse.base.SynapseAuthenticationType
import org.springframework.beans.factory.annotation.Value
import org.springframework.data.annotation.Id
import org.springframework.data.annotation.Transient
import org.springframework.data.domain.Persistable
import org.springframework.data.relational.core.mapping.Table

@Table("client_authentication")
data class PersistedClientAuthenticationMeta(
    @Id private val id: String,
    val name: String,
    val authenticationType: SynapseAuthenticationType,
    @Value("false") @Transient private val isNew: Boolean
) : Persistable<String> {

    override fun getId(): String {
        return id
    }

    override fun isNew(): Boolean {
        return isNew
    }

    /**
     * Marks the entity as new, so saving it inserts a row.
     */
    constructor(auth: ClientAuthentication) : this(auth.id, auth.name, auth.authenticationType(), true)

    /**
     * Lets the caller choose, for example false to update an existing row.
     */
    constructor(auth: ClientAuthentication, isNew: Boolean) : this(auth.id, auth.name, auth.authenticationType(), isNew)
}
