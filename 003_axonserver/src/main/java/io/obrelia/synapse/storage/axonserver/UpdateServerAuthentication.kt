package io.obrelia.synapse.storage.axonserver

import io.obrelia.synapse.base.TokenServerAuthenticationBase
import io.obrelia.synapse.storage.r2dbc.PersistedTokenServerAuthentication

data class UpdateServerAuthentication(
  val id: String,
  val name: String,
  val token: String
) {

  /**
   * Takes the Axon Server token from the base object as token.
   */
  constructor(serverAuthenticationBase: TokenServerAuthenticationBase) : this(
    serverAuthenticationBase.getId(),
    serverAuthenticationBase.getName(),
    serverAuthenticationBase.getAxonServerToken()
  )

  /**
   * Maps token onto axonServerToken; the trailing false fills the final constructor parameter
   * positionally.
   */
  fun asPersistedTokenServerAuthentication(): PersistedTokenServerAuthentication =
    PersistedTokenServerAuthentication(
      id = id,
      name = name,
      axonServerToken = token,
      false
    )

}
