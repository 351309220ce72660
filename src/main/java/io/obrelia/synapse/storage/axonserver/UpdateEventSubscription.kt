/*
 * Holds an event subscription's fields in flat form, with the endpoint split into url, type and
 * options, ready to become a storage row. It is built either field by field or from an
 * EventSubscription, and asPersisted then maps it into a PersistedEventSubscription.
 */
package io.obrelia.synapse.storage.axonserver

import io.obrelia.synapse.base.EventSubscription
import io.obrelia.synapse.storage.r2dbc.PersistedEventSubscription

/**
 * Only the three endpoint fields are var and can be reassigned in place. As a data class, equality
 * and copy cover all thirteen properties, and both authentication ids may be null.
 */
internal data class UpdateEventSubscription(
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
     * Calls endpoint() once per endpoint field and copies each accessor into the matching property
     * in declaration order.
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

    /**
     * Names and options pass through their mappers before storage. isNew makes the save an insert,
     * for a subscription that is not stored yet. Argument order is positional and must match the
     * PersistedEventSubscription constructor.
     */
    fun asPersisted(isNew: Boolean = false): PersistedEventSubscription {
        // This order differs from the class's own: id comes first, context precedes names, and
        // batchSize precedes startIndex.
        return PersistedEventSubscription(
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
            isNew,
            enabled,
            clientAuthenticationId,
            serverAuthenticationId
        )
    }
}
