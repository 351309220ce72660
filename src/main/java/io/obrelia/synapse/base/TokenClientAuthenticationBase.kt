/*
 * A client authentication that also exposes the token it holds.
 */
package io.obrelia.synapse.base

interface TokenClientAuthenticationBase : ClientAuthentication {
    fun token(): String
}
