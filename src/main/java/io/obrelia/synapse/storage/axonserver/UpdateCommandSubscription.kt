/*
 * Flattens a CommandSubscription into one data class, splitting its endpoint into url, type and
 * options fields, and converts the result into a PersistedCommandSubscription for storage. Only
 * the three endpoint fields are var, so they can be reassigned after construction and before
 * asPersisted; all others are fixed.
 */
package io.obrelia.synapse.storage.axonserver

import io.obrelia.synapse.base.CommandSubscription
import io.obrelia.synapse.storage.r2dbc.PersistedCommandSubscription

/**
 * Field order differs from PersistedCommandSubscription's arguments, where id leads and names
 * follows context, so a new field must be added here, in the secondary constructor and in
 * asPersisted.
 */
data class UpdateCommandSubscription(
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
     * Calls endpoint() three times, once each for url, type and options.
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

    /**
     * Names and options are stored through NamesMapper and OptionsMapper rather than as a set and
     * map. isNew makes the save an insert, for a subscription that is not stored yet.
     */
    fun asPersisted(isNew: Boolean = false): PersistedCommandSubscription = PersistedCommandSubscription(
        id,
        clientId,
        componentName,
        context,
        NamesMapper.map(names),
        endpointUrl,
        endpointType,
        OptionsMapper.map(endpointOptions),
        loadFactor,
        enabled,
        clientAuthenticationId,
        serverAuthenticationId,
        lastError,
        maxConcurrency,
        isNew
    )
}
