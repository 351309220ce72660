/*
 * Describes a command handler subscription: where to reach it, the names it handles, its client
 * and context, whether it is enabled, its last error, and its load and concurrency settings.
 */
package io.obrelia.synapse.base

interface CommandSubscription : AuthenticatedSubscription {
    fun id(): String
    fun loadFactor(): Int
    fun endpoint(): Endpoint
    fun names(): Set<String>
    fun clientId(): String
    fun componentName(): String
    fun context(): String
    fun enabled(): Boolean
    fun lastError(): String?
    fun maxConcurrency(): Int
}
