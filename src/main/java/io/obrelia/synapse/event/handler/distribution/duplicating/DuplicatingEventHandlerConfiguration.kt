/*
 * Registers the duplicating balancer as a bean and passes it this instance's identity and the
 * event publisher. The condition matches when synapse.event-handler.balancing.enabled is "false"
 * or is not set, so this is the default; any other value leaves the bean out.
 */
package io.obrelia.synapse.event.handler.distribution.duplicating

import io.obrelia.synapse.SynapseInstance
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
@ConditionalOnProperty("synapse.event-handler.balancing.enabled", havingValue = "false", matchIfMissing = true)
class DuplicatingEventHandlerConfiguration {

    @Bean
    fun duplicatingEventHandlerBalancer(
        thisSynapse: SynapseInstance,
        publisher: ApplicationEventPublisher
    ) = DuplicatingEventHandlerBalancer(thisSynapse, publisher)
}
