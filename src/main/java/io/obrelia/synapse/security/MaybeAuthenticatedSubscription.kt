/*
 * Pairs a subscription with optional server and client authentication; both default to null, so a
 * bare subscription can be wrapped.
 */
package io.obrelia.synapse.security

import io.obrelia.synapse.base.AuthenticatedSubscription
import io.obrelia.synapse.base.ClientAuthentication
import io.obrelia.synapse.base.TokenServerAuthenticationBase

data class MaybeAuthenticatedSubscription<T : AuthenticatedSubscription>(val subscription: T, val serverAuthentication: TokenServerAuthenticationBase? = null, val clientAuthentication: ClientAuthentication? = null)
