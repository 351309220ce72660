/*
 * One stored EventSubscription change: its UpdateType and nullable new and old values.
 */
package io.obrelia.synapse.storage

import io.obrelia.synapse.base.EventSubscription

interface EventSubscriptionUpdate {
    fun type(): UpdateType
    fun subscription(): EventSubscription?
    fun oldSubscription(): EventSubscription?
}
