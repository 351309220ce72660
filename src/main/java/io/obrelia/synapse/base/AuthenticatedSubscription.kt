/*
 * Exposes the optional server and client authentication ids a subscription uses.
 */
package io.obrelia.synapse.base

interface AuthenticatedSubscription {
    fun serverAuthenticationId(): String?
    fun clientAuthenticationId(): String?
}
