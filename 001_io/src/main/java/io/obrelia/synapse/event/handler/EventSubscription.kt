/*
 * Declares read-only accessors for an authenticated event subscription: who owns it, where it
 * connects, which event names it covers, where reading starts, and its current status.
 */
package io.obrelia.synapse.event.handler

import io.obrelia.synapse.Endpoint
import io.obrelia.synapse.security.AuthenticatedSubscription

interface EventSubscription : AuthenticatedSubscription {
    fun componentName(): String
    fun clientId(): String
    fun endpoint(): Endpoint
    fun context(): String
    fun names(): Set<String>
    fun startIndex(): Long
    fun id(): String
    fun enabled(): Boolean
    fun lastError(): String?
    fun batchSize(): Int
}
