/*
 * Holds one row of the event_subscription table as a mutable entity for Spring Data relational
 * mapping. It implements Persistable, so a save chooses between insert and update from the
 * transient isNew flag rather than from the id, which is a String set by whoever builds the
 * object. The full constructor builds a row to write. The no-argument one lets the mapper fill the
 * fields from a row it reads, leaving isNew false. copy() makes a separate instance from the
 * constructor's values.
 */
package io.obrelia.synapse.storage.r2dbc

import org.springframework.data.annotation.Id
import org.springframework.data.annotation.Transient
import org.springframework.data.domain.Persistable
import org.springframework.data.relational.core.mapping.Table

@Table("event_subscription")
class PersistedEventSubscription : Persistable<String> {

    @Id
    private var id: String? = null

    var clientId: String? = null
    var componentName: String? = null
    var context: String? = null
    var endpointUrl: String? = null
    var endpointType: String? = null
    var endpointOptions: String? = null
    var batchSize = 1
    var names: String? = null
    var nextIndex: Long = 0
    var enabled: Boolean = false
    var lastError: String? = null
    var clientAuthentication: String? = null
    var serverAuthentication: String? = null
    var aggregateSequenceNumber: Long = -1

    /**
     * Not stored as a column. True makes a save insert the row; false makes it update the row with
     * this id.
     */
    @Transient
    private var isNew: Boolean = false

    /**
     * lastError and aggregateSequenceNumber are not parameters here, so they keep null and -1.
     */
    constructor(
        id: String?,
        clientId: String?,
        componentName: String?,
        context: String?,
        names: String?,
        endpointUrl: String?,
        endpointType: String?,
        endpointOptions: String?,
        batchSize: Int,
        nextIndex: Long,
        isNew: Boolean,
        enabled: Boolean,
        clientAuthentication: String?,
        serverAuthentication: String?
    ) {
        this.id = id
        this.clientId = clientId
        this.componentName = componentName
        this.context = context
        this.names = names
        this.endpointUrl = endpointUrl
        this.endpointType = endpointType
        this.endpointOptions = endpointOptions
        this.batchSize = batchSize
        this.nextIndex = nextIndex
        this.enabled = enabled
        this.isNew = isNew
        this.clientAuthentication = clientAuthentication
        this.serverAuthentication = serverAuthentication
    }

    constructor()
    override fun getId(): String? {
        return id
    }

    override fun isNew(): Boolean {
        return isNew
    }

    fun copy(): PersistedEventSubscription {
        return PersistedEventSubscription(
            id, clientId, componentName, context, names, endpointUrl, endpointType,
            endpointOptions, batchSize, nextIndex, isNew, enabled, clientAuthentication, serverAuthentication)
    }
}
