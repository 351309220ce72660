/*
 * Spring Data R2DBC entity for an event_subscription row that tracks batchSize and nextIndex next
 * to the endpoint and authentication strings. The isNew flag is not stored and makes a save insert
 * instead of update.
 */
package io.obrelia.synapse.storage.r2dbc

import org.springframework.data.annotation.Id
import org.springframework.data.annotation.Transient
import org.springframework.data.domain.Persistable
import org.springframework.data.relational.core.mapping.Table

/**
 * Unlike the command and query entities, enabled defaults to false here and id is read-only.
 */
@Table("event_subscription")
class PersistedEventSubscription(
    @Id private val id: String? = null,
    var clientId: String? = null,
    var componentName: String? = null,
    var context: String? = null,
    var names: String? = null,
    var endpointUrl: String? = null,
    var endpointType: String? = null,
    var endpointOptions: String? = null,
    var batchSize: Int = 1,
    var nextIndex: Long = 0,
    @Transient private val isNew: Boolean = false,
    var enabled: Boolean = false,
    var clientAuthentication : String? = null,
    var serverAuthentication : String? = null,
) : Persistable<String> {
    /**
     * Declared outside the constructor, so it starts as null on every new instance and is set only
     * by assignment.
     */
    var lastError: String? = null

    override fun getId(): String? = id

    override fun isNew() = isNew

    // lastError is not carried over to the copy
    fun copy() = PersistedEventSubscription(
        id, clientId, componentName, context, names, endpointUrl, endpointType,
        endpointOptions, batchSize, nextIndex, isNew, enabled, clientAuthentication, serverAuthentication
    )
}
