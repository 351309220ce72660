/*
 * Turns event handler balancing on by default when the storage type property is exactly
 * "axonserver" and the balancing property is not exactly "false". It does this by adding a
 * property source named after this class that sets balancing to "true".
 */
package io.obrelia.synapse.event.handler.distribution.balancing

import org.springframework.boot.SpringApplication
import org.springframework.boot.env.EnvironmentPostProcessor
import org.springframework.core.env.ConfigurableEnvironment
import org.springframework.core.env.MapPropertySource

const val STORAGE_TYPE_PROPERTY = "synapse.storage.type"
const val EVENT_HANDLER_BALANCING_PROPERTY = "synapse.event-handler.balancing.enabled"

class EventHandlerBalancingEnvironmentPostProcessor : EnvironmentPostProcessor {

    override fun postProcessEnvironment(environment: ConfigurableEnvironment, application: SpringApplication) {
        val isStorageTypeAxonServer = environment.getProperty(STORAGE_TYPE_PROPERTY) == "axonserver"
        // This is an exact, case-sensitive match, so an unset property (null) or a value such as
        // "FALSE" does not count as explicitly disabled.
        val isEventHandlerBalancingExplicitlyDisabled = environment.getProperty(EVENT_HANDLER_BALANCING_PROPERTY) == "false"
        if (isStorageTypeAxonServer && !isEventHandlerBalancingExplicitlyDisabled) {
            // addLast gives this source the lowest precedence, so any existing value for the
            // property still wins. When the property is unset, it resolves to "true".
            environment.propertySources.addLast(
                MapPropertySource(
                    EventHandlerBalancingEnvironmentPostProcessor::class.java.name,
                    mapOf(
                        EVENT_HANDLER_BALANCING_PROPERTY to "true"
                    )
                )
            )
        }
    }


}
