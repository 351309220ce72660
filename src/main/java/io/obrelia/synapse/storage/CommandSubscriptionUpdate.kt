/*
 * One stored CommandSubscription change: its UpdateType and nullable new and old values.
 */
package io.obrelia.synapse.storage

import io.obrelia.synapse.base.CommandSubscription

interface CommandSubscriptionUpdate {

    fun type(): UpdateType
    fun subscription(): CommandSubscription?
    fun oldSubscription(): CommandSubscription?
}
