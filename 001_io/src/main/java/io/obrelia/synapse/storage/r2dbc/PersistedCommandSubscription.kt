/*
 * Spring Data R2DBC entity for a command_subscription row, holding a client's command endpoint,
 * its options and its authentication strings. The constructor's isNew flag decides whether a save
 * inserts or updates.
 */
package io.obrelia.synapse.storage.r2dbc

import org.springframework.data.annotation.Id
import org.springframework.data.annotation.Transient
import org.springframework.data.domain.Persistable
import org.springframework.data.relational.core.mapping.Table

@Table("command_subscription")
class PersistedCommandSubscription(
    @Id private var id: String? = null,
    var clientId: String? = null,
    var componentName: String? = null,
    var context: String? = null,
    var names: String? = null,
    var endpointUrl: String? = null,
    var endpointType: String? = null,
    var endpointOptions: String? = null,
    var loadFactor: Int? = null,
    var enabled: Boolean = true,
    var clientAuthentication : String? = null,
    var serverAuthentication : String? = null,
    @Transient private val isNew: Boolean = false
) : Persistable<String> {
    /**
     * Throws NullPointerException while id is null, so id must be assigned before anything reads
     * it.
     */
    override fun getId() = id!!
    fun setId(id: String?) {
        this.id = id
    }

    override fun isNew() = isNew

    /**
     * Keeps isNew, so a copy of a new entity is also inserted when saved.
     */
    fun copy() = PersistedCommandSubscription(
        id, clientId, componentName, context, names, endpointUrl, endpointType,
        endpointOptions, loadFactor, enabled, clientAuthentication, serverAuthentication, isNew
    )
}
