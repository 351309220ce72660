/*
 * Holds an event subscription as a flat record. The secondary constructor copies a base
 * EventSubscription in and unpacks its endpoint into url, type and options. asPersisted then
 * builds a PersistedEventSubscription for the r2dbc store. Only the three endpoint fields are var,
 * so they can be rewritten between those two steps while every other field stays as first set.
 */
package io.obrelia.synapse.storage.axonserver

import io.obrelia.synapse.base.EventSubscription
import io.obrelia.synapse.storage.r2dbc.PersistedEventSubscription

/**
 * As a data class, equals and hashCode also cover the mutable endpoint fields, so changing them
 * changes the hash.
 */
data class AddEventSubscription(
    val clientId: String,
    val componentName: String,
    val names: Set<String>,
    val context: String,
    val startIndex: Long,
    var endpointUrl: String,
    var endpointType: String,
    var endpointOptions: Map<String, String>,
    val id: String,
    val enabled: Boolean,
    val batchSize: Int,
    val clientAuthenticationId: String?,
    val serverAuthenticationId: String?
) {

    /**
     * Writes a literal true into the persisted flag that sits after startIndex, independent of any
     * field here. Names and options pass through the mappers before storage.
     */
    fun asPersisted(): PersistedEventSubscription = PersistedEventSubscription(
        id,
        clientId,
        componentName,
        context,
        NamesMapper.map(names),
        endpointUrl,
        endpointType,
        OptionsMapper.map(endpointOptions),
        batchSize,
        startIndex,
        true,
        enabled,
        clientAuthenticationId,
        serverAuthenticationId
    )

    /**
     * Calls endpoint() once for each endpoint field, and the nullable authentication ids are
     * copied as they stand.
     */
    constructor(eventSubscription: EventSubscription) : this(
        eventSubscription.clientId(),
        eventSubscription.componentName(),
        eventSubscription.names(),
        eventSubscription.context(),
        eventSubscription.startIndex(),
        eventSubscription.endpoint().url(),
        eventSubscription.endpoint().type(),
        eventSubscription.endpoint().options(),
        eventSubscription.id(),
        eventSubscription.enabled(),
        eventSubscription.batchSize(),
        eventSubscription.clientAuthenticationId(),
        eventSubscription.serverAuthenticationId()
    )
}
