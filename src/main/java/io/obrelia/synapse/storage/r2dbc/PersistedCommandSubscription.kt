/*
 * Holds one mutable row of the command_subscription table: a subscription's client, component,
 * context, names, endpoint settings, authentication references, last error and concurrency, each
 * kept as a plain column. Spring Data chooses insert or update from the isNew flag through
 * Persistable, and the flag defaults to false, so a save updates unless the caller sets it.
 */
package io.obrelia.synapse.storage.r2dbc

import org.springframework.beans.factory.annotation.Value
import org.springframework.data.annotation.Id
import org.springframework.data.annotation.Transient
import org.springframework.data.domain.Persistable
import org.springframework.data.relational.core.mapping.Table

/**
 * Every parameter has a default, so enabled starts true, maxConcurrency starts at 1 and all other
 * columns start null.
 */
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
    var clientAuthentication: String? = null,
    var serverAuthentication: String? = null,
    var lastError: String? = null,
    var maxConcurrency: Int = 1,
    @Value("false") @Transient private var isNew: Boolean = false
) : Persistable<String> {

    /**
     * The !! throws NullPointerException when no id was given, so the id must be set before Spring
     * Data reads it.
     */
    override fun getId(): String {
        return id!!
    }

    fun setId(id: String?) {
        this.id = id
    }

    override fun isNew(): Boolean {
        return isNew
    }

    /**
     * Builds a new instance field by field, carrying isNew along as well; reassigning a field on
     * the copy leaves the original unchanged.
     */
    fun copy(): PersistedCommandSubscription {
        return PersistedCommandSubscription(
            id,
            clientId,
            componentName,
            context,
            names,
            endpointUrl,
            endpointType,
            endpointOptions,
            loadFactor,
            enabled,
            clientAuthentication,
            serverAuthentication,
            lastError,
            maxConcurrency,
            isNew
        )
    }
}
