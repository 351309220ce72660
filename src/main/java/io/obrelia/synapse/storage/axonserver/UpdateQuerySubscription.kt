package io.obrelia.synapse.storage.axonserver

import io.obrelia.synapse.base.QuerySubscription
import io.obrelia.synapse.storage.r2dbc.PersistedQuerySubscription

data class UpdateQuerySubscription(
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
   * Copies every field from a QuerySubscription, flattening its endpoint into endpointUrl,
   * endpointType and endpointOptions.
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

  /**
   * Builds the storage row for this subscription; names and endpoint options go through
   * NamesMapper and OptionsMapper because the row holds them in mapped form rather than as a set
   * and map. isNew makes the save an insert, for a subscription that is not stored yet.
   */
  fun asPersisted(isNew: Boolean = false): PersistedQuerySubscription = PersistedQuerySubscription(
    id = id,
    clientId = clientId,
    componentName = componentName,
    context = context,
    names = NamesMapper.map(names),
    endpointUrl = endpointUrl,
    endpointType = endpointType,
    endpointOptions = OptionsMapper.map(endpointOptions),
    enabled = enabled,
    clientAuthentication = clientAuthenticationId,
    serverAuthentication = serverAuthenticationId,
    lastError = lastError,
    isNew = isNew
  )

}
