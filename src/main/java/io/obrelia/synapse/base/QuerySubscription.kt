/*
 * Describes a query handler subscription: its endpoint, handled names, client, context, enabled
 * flag and last error.
 */
package io.obrelia.synapse.base

interface QuerySubscription : AuthenticatedSubscription {
    fun id(): String
    fun endpoint(): Endpoint
    fun names(): Set<String>
    fun clientId(): String
    fun componentName(): String
    fun context(): String
    fun enabled(): Boolean
    fun lastError(): String?
}
