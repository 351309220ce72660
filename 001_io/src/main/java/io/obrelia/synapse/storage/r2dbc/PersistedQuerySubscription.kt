/*
 * Spring Data R2DBC entity for a query_subscription row, shaped like the command entity without
 * loadFactor. The isNew flag is kept out of the table and tells a save whether to insert or
 * update.
 */
package io.obrelia.synapse.storage.r2dbc

import org.springframework.data.annotation.Id
import org.springframework.data.annotation.Transient
import org.springframework.data.domain.Persistable
import org.springframework.data.relational.core.mapping.Table

@Table("query_subscription")
class PersistedQuerySubscription(
    @Id private var id: String? = null,
    var clientId: String? = null,
    var componentName: String? = null,
    var context: String? = null,
    var names: String? = null,
    var endpointUrl: String? = null,
    var endpointType: String? = null,
    var endpointOptions: String? = null,
    var enabled: Boolean = true,
    var clientAuthentication : String? = null,
    var serverAuthentication : String? = null,
    @Transient private val isNew: Boolean = false
) : Persistable<String> {
    /**
     * Returns null while no id is set, unlike the command entity's getId, which throws.
     */
    override fun getId(): String? = id
    fun setId(id: String?) {
        this.id = id
    }

    override fun isNew() = isNew

    /**
     * Copies every constructor field, isNew included.
     */
    fun copy() = PersistedQuerySubscription(
        id, clientId, componentName, context, names, endpointUrl, endpointType,
        endpointOptions, enabled, clientAuthentication, serverAuthentication, isNew
    )
}
