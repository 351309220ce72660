/*
 * Ties a subscription to server and client authentication records by id; either may be null.
 */
package io.obrelia.synapse.security

interface AuthenticatedSubscription {
    fun serverAuthenticationId(): String?
    fun clientAuthenticationId(): String?
}
