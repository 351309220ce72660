/*
 * One change to a query subscription: its UpdateType with new and previous values, each nullable.
 */
package io.obrelia.synapse.storage

import io.obrelia.synapse.query.handler.QuerySubscription

interface QuerySubscriptionUpdate {

    fun type(): UpdateType

    fun subscription(): QuerySubscription?

    fun oldSubscription(): QuerySubscription?
}
