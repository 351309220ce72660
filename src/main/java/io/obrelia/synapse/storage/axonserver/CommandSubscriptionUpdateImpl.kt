/*
 * Holds one change notification: the update type plus the subscription before and after the
 * change. An ADD leaves the old subscription null, and a DELETE leaves the new one null.
 */
package io.obrelia.synapse.storage.axonserver

import io.obrelia.synapse.base.CommandSubscription
import io.obrelia.synapse.storage.CommandSubscriptionUpdate
import io.obrelia.synapse.storage.UpdateType

class CommandSubscriptionUpdateImpl(private val type: UpdateType, private val oldSubscription: CommandSubscription? = null, private val subscription: CommandSubscription? = null) : CommandSubscriptionUpdate {
    override fun type(): UpdateType {
        return type
    }

    override fun subscription(): CommandSubscription? {
        return subscription
    }

    override fun oldSubscription(): CommandSubscription? {
        return oldSubscription
    }
}
