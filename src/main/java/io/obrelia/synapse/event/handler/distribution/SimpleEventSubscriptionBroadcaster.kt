/*
 * Bridges storage change notifications into handler events. At construction it registers a storage
 * listener. Each ADD, DELETE or UPDATE becomes a defined, undefined or redefined event for a
 * Handler built from the subscription id. Other update types are ignored.
 */
package io.obrelia.synapse.event.handler.distribution

import io.obrelia.synapse.Handler
import io.obrelia.synapse.storage.EventSubscriptionStorage
import io.obrelia.synapse.storage.UpdateType
import org.springframework.context.ApplicationEventPublisher

class SimpleEventSubscriptionBroadcaster(
    subscriptionStorage: EventSubscriptionStorage,
    publisher: ApplicationEventPublisher,
) {

    init {
        subscriptionStorage.registerListener { update ->
            when (update.type()) {
                UpdateType.ADD -> {
                    // ADD and UPDATE read the new subscription; !! throws if the update carries
                    // none.
                    val subscription = update.subscription()!!
                    publisher.publishEvent(HandlerDefinedEvent(Handler(subscription.id())))
                }

                UpdateType.DELETE -> {
                    // DELETE takes the id from oldSubscription(); a null value throws here, and no
                    // event is published.
                    val subscription = update.oldSubscription()!!
                    publisher.publishEvent(HandlerUndefinedEvent(Handler(subscription.id())))
                }

                UpdateType.UPDATE -> {
                    val subscription = update.subscription()!!
                    publisher.publishEvent(HandlerRedefinedEvent(Handler(subscription.id())))
                }

                else -> {}
            }
        }
    }
}
