/*
 * Immutable value returned through the EventSubscriptionUpdate accessors. Both subscriptions
 * default to null, so either can be left out and then reads back as null.
 */
package io.obrelia.synapse.storage.axonserver

import io.obrelia.synapse.base.EventSubscription
import io.obrelia.synapse.storage.EventSubscriptionUpdate
import io.obrelia.synapse.storage.UpdateType

class EventSubscriptionUpdateImpl(
        private val type: UpdateType,
        private val oldSubscription: EventSubscription? = null,
        private val subscription: EventSubscription? = null
) : EventSubscriptionUpdate {

    override fun type() = type

    override fun subscription() = subscription

    override fun oldSubscription() = oldSubscription
}
