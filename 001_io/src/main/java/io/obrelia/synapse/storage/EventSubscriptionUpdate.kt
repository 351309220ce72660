/*
 * One change to an event subscription: its UpdateType with new and previous values, each nullable.
 */
package io.obrelia.synapse.storage

import io.obrelia.synapse.event.handler.EventSubscription

interface EventSubscriptionUpdate {
    fun type(): UpdateType
    fun subscription(): EventSubscription?
    fun oldSubscription(): EventSubscription?
}
