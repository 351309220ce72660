/*
 * Creates the listener and the broadcaster as beans that share the storage and publisher. The
 * broadcaster registers itself with the storage when it is constructed.
 */
package io.obrelia.synapse.event.handler.distribution

import io.obrelia.synapse.storage.EventSubscriptionStorage
import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class EventHandlerDistributionConfiguration(
    private val subscriptionStorage: EventSubscriptionStorage,
    private val publisher: ApplicationEventPublisher,
) {

    @Bean
    fun availabilityChangeListener(): AvailabilityChangeListener {
        return AvailabilityChangeListener(subscriptionStorage, publisher)
    }

    @Bean
    fun simpleEventSubscriptionBroadcaster(subscriptionStorage: EventSubscriptionStorage): SimpleEventSubscriptionBroadcaster {
        return SimpleEventSubscriptionBroadcaster(subscriptionStorage, publisher)
    }
}
