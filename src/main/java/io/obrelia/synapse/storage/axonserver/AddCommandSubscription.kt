/*
 * Holds a command subscription as a flat value and turns it into its persisted row. The secondary
 * constructor copies each field from a CommandSubscription and unpacks its endpoint into url, type
 * and options. asPersisted then builds the row from these fields.
 */
package io.obrelia.synapse.storage.axonserver

import io.obrelia.synapse.base.CommandSubscription
import io.obrelia.synapse.storage.r2dbc.PersistedCommandSubscription

data class AddCommandSubscription(
    val clientId: String,
    val componentName: String,
    val names: Set<String>,
    val context: String,
    val loadFactor: Int,
    var endpointUrl: String,
    var endpointType: String,
    var endpointOptions: Map<String, String>,
    val id: String,
    val enabled: Boolean,
    val clientAuthenticationId: String?,
    val serverAuthenticationId: String?,
    val lastError: String?,
    val maxConcurrency: Int
) {

    /**
     * Calls endpoint() three times, once for each of url, type and options, instead of holding the
     * endpoint in a local.
     */
    constructor(commandSubscription: CommandSubscription) : this(
        commandSubscription.clientId(),
        commandSubscription.componentName(),
        commandSubscription.names(),
        commandSubscription.context(),
        commandSubscription.loadFactor(),
        commandSubscription.endpoint().url(),
        commandSubscription.endpoint().type(),
        commandSubscription.endpoint().options(),
        commandSubscription.id(),
        commandSubscription.enabled(),
        commandSubscription.clientAuthenticationId(),
        commandSubscription.serverAuthenticationId(),
        commandSubscription.lastError(),
        commandSubscription.maxConcurrency()
    )

    fun asPersisted(): PersistedCommandSubscription {
        // Arguments are positional with id first, unlike the constructor's order. Names and
        // options pass through NamesMapper and OptionsMapper instead of being stored as the raw
        // Set and Map. A fixed true follows maxConcurrency.
        return PersistedCommandSubscription(
            id, clientId, componentName, context, NamesMapper.map(names),
            endpointUrl, endpointType, OptionsMapper.map(endpointOptions),
            loadFactor, enabled, clientAuthenticationId, serverAuthenticationId, lastError,
            maxConcurrency,
            true
        )
    }
}
