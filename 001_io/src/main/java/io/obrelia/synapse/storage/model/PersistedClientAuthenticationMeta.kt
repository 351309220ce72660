/*
 * Row of client_authentication holding an id, a name and a type. As a Persistable, it tells Spring
 * Data whether save should insert or update.
 */
package io.obrelia.synapse.storage.model

import io.obrelia.synapse.security.SynapseAuthenticationType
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
    @Transient @Value("false") private val isNew: Boolean
): Persistable<String> {
    constructor(auth: ClientAuthentication) : this(auth.id, auth.name, auth.authenticationType(), true)
    /**
     * The one-argument form sets isNew to true, so save inserts. Pass z as false for an existing
     * id, so save updates instead.
     */
    constructor(auth: ClientAuthentication, z: Boolean) : this(auth.id, auth.name, auth.authenticationType(), z)

    override fun getId() = id

    override fun isNew() = isNew
}
