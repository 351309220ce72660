/*
 * One stored QuerySubscription change: its UpdateType and nullable new and old values.
 */
package io.obrelia.synapse.storage

import io.obrelia.synapse.base.QuerySubscription

interface QuerySubscriptionUpdate {

    fun type(): UpdateType
    fun subscription(): QuerySubscription?
    fun oldSubscription(): QuerySubscription?
}
