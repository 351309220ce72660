/*
 * Describes a query handler's registration: its id, endpoint, handled names, client and component,
 * context and enabled flag, plus inherited authentication ids.
 */
package io.obrelia.synapse.query.handler

import io.obrelia.synapse.Endpoint
import io.obrelia.synapse.security.AuthenticatedSubscription

/**
 * Subscription of a query handler.
 */
interface QuerySubscription : AuthenticatedSubscription {

    fun id(): String

    fun endpoint(): Endpoint

    fun names(): Set<String>

    fun clientId(): String

    fun componentName(): String

    fun context(): String

    fun enabled(): Boolean
}
