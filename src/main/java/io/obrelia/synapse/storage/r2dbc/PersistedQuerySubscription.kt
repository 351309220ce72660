/*
 * Holds one row of the query_subscription table as a mutable entity for Spring Data relational
 * mapping. Through Persistable, the transient isNew flag, not the id, tells a save whether to
 * insert or update. The full constructor sets every field, lastError included, so a new row can be
 * built with isNew true. The no-argument one lets the mapper fill a row it reads, and setId lets
 * the id be given afterwards. copy() returns a separate instance holding the same values, isNew
 * included.
 */
package io.obrelia.synapse.storage.r2dbc

import org.springframework.data.annotation.Id
import org.springframework.data.annotation.Transient
import org.springframework.data.domain.Persistable
import org.springframework.data.relational.core.mapping.Table

@Table("query_subscription")
class PersistedQuerySubscription: Persistable<String> {


    @Id
    private var id: String? = null

    var clientId: String? = null
    var componentName: String? = null
    var context: String? = null
    var names: String? = null
    var endpointUrl: String? = null
    var endpointType: String? = null
    var endpointOptions: String? = null
    var enabled: Boolean = true
    var clientAuthentication: String? = null
    var serverAuthentication: String? = null
    var lastError: String? = null


    /**
     * Not a column, and false by default, so instances the mapper reads are updated on save.
     */
    @Transient
    private var isNew: Boolean = false

    constructor()

    constructor(
        id: String?,
        clientId: String?,
        componentName: String?,
        context: String?,
        names: String?,
        endpointUrl: String?,
        endpointType: String?,
        endpointOptions: String?,
        enabled: Boolean,
        clientAuthentication: String?,
        serverAuthentication: String?,
        lastError: String?,
        isNew: Boolean) {
        this.id = id
        this.clientId = clientId
        this.componentName = componentName
        this.context = context
        this.names = names
        this.endpointUrl = endpointUrl
        this.endpointType = endpointType
        this.endpointOptions = endpointOptions
        this.isNew = isNew
        this.enabled = enabled
        this.clientAuthentication = clientAuthentication
        this.serverAuthentication = serverAuthentication
        this.lastError = lastError
    }

    /**
     * Throws NullPointerException while id is still null, so set it before saving or asking for
     * the id.
     */
    override fun getId(): String  = id!!

    override fun isNew(): Boolean {
        return isNew
    }

    fun setId(id: String?) {
        this.id = id
    }

    fun copy(): PersistedQuerySubscription {
        return PersistedQuerySubscription(
            id,
            clientId,
            componentName,
            context,
            names,
            endpointUrl,
            endpointType,
            endpointOptions,
            enabled,
            clientAuthentication,
            serverAuthentication,
            lastError,
            isNew)

    }

}
