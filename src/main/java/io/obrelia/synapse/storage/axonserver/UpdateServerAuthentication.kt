/*
 * Copies a token server authentication's id, name and token from its base object, then turns them
 * into a storage row saved as an update.
 */
package io.obrelia.synapse.storage.axonserver

import io.obrelia.synapse.base.TokenServerAuthenticationBase
import io.obrelia.synapse.storage.r2dbc.PersistedTokenServerAuthentication

data class UpdateServerAuthentication(
  val id: String,
  val name: String,
  val token: String
) {

  /**
   * The base's axonServerToken becomes the token field, which later becomes the row's token.
   */
  constructor(serverAuthenticationBase: TokenServerAuthenticationBase) : this(
    serverAuthenticationBase.id,
    serverAuthenticationBase.name,
    serverAuthenticationBase.axonServerToken
  )

  /**
   * Stores token as the row's token; isNew false makes the save an update.
   */
  fun asPersistedTokenServerAuthentication(): PersistedTokenServerAuthentication =
    PersistedTokenServerAuthentication(
      id = id,
      name = name,
      token = token,
      isNew = false
    )

}
