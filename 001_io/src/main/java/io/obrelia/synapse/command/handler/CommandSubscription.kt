/*
 * Describes an authenticated command registration: which command names a client component handles
 * in a context, where they are delivered and with what load factor.
 */
package io.obrelia.synapse.command.handler

import io.obrelia.synapse.Endpoint
import io.obrelia.synapse.security.AuthenticatedSubscription

interface CommandSubscription: AuthenticatedSubscription {
    fun id(): String
    fun loadFactor(): Int
    fun endpoint(): Endpoint
    fun names(): Set<String>
    fun clientId(): String
    fun componentName(): String
    fun context(): String
    fun enabled(): Boolean
}
