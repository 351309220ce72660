/*
 * Describes an event handler subscription with the common subscription fields, plus a start index
 * and a batch size.
 */
package io.obrelia.synapse.base

interface EventSubscription: AuthenticatedSubscription {
    fun clientId(): String
    fun componentName(): String
    fun names(): Set<String>
    fun context(): String
    fun startIndex(): Long
    fun endpoint(): Endpoint
    fun id(): String
    fun enabled(): Boolean
    fun lastError(): String?
    fun batchSize(): Int
}
