/*
 * Holds a query subscription as a flat record. The secondary constructor copies a base
 * QuerySubscription in and unpacks its endpoint into url, type and options. asPersisted then
 * builds a PersistedQuerySubscription for the r2dbc store. Unlike the event form it has no start
 * index or batch size, but it carries lastError through to storage.
 */
package io.obrelia.synapse.storage.axonserver

import io.obrelia.synapse.base.QuerySubscription
import io.obrelia.synapse.storage.r2dbc.PersistedQuerySubscription

/**
 * Only the endpoint fields are var, so they may be rewritten before asPersisted, and equals and
 * hashCode include them.
 */
data class AddQuerySubscription(
    val clientId: String,
    val componentName: String,
    val names: Set<String>,
    val context: String,
    var endpointUrl: String,
    var endpointType: String,
    var endpointOptions: Map<String, String>,
    val id: String,
    val enabled: Boolean,
    val clientAuthenticationId: String?,
    val serverAuthenticationId: String?,
    val lastError: String?
) {

    /**
     * The final persisted argument is always true, whatever this object holds. Names and endpoint
     * options are converted by the mappers first.
     */
    fun asPersisted(): PersistedQuerySubscription = PersistedQuerySubscription(
        id,
        clientId,
        componentName,
        context,
        NamesMapper.map(names),
        endpointUrl,
        endpointType,
        OptionsMapper.map(endpointOptions),
        enabled,
        clientAuthenticationId,
        serverAuthenticationId,
        lastError,
        true
    )

    /**
     * lastError and both authentication ids may be null and are copied unchanged into the record.
     */
    constructor(querySubscription: QuerySubscription) : this(
        querySubscription.clientId(),
        querySubscription.componentName(),
        querySubscription.names(),
        querySubscription.context(),
        querySubscription.endpoint().url(),
        querySubscription.endpoint().type(),
        querySubscription.endpoint().options(),
        querySubscription.id(),
        querySubscription.enabled(),
        querySubscription.clientAuthenticationId(),
        querySubscription.serverAuthenticationId(),
        querySubscription.lastError()
    )
}
