/*
 * Holds one change: its type, plus the old and new subscription. Both default to null, so an ADD
 * can leave out the old one and a DELETE the new one.
 */
package io.obrelia.synapse.storage.axonserver

import io.obrelia.synapse.base.QuerySubscription
import io.obrelia.synapse.storage.QuerySubscriptionUpdate
import io.obrelia.synapse.storage.UpdateType

class QuerySubscriptionUpdateImpl(
    private val type: UpdateType,
    private val oldSubscription: QuerySubscription? = null,
    private val subscription: QuerySubscription? = null
) : QuerySubscriptionUpdate {
    override fun type(): UpdateType {
        return type
    }

    override fun subscription(): QuerySubscription? {
        return subscription
    }

    override fun oldSubscription(): QuerySubscription? {
        return oldSubscription
    }

}
