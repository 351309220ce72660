/*
 * Registers an AxonServerComponent bean from the configured component name, which the connection
 * manager uses to recognise Synapse's own connections.
 */
package io.obrelia.synapse

import io.obrelia.synapse.config.SynapseProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class AxonServerConfiguration(
    private val synapseProperties: SynapseProperties
) {
    @Bean
    fun synapseAxonServerComponent(): AxonServerComponent
        = AxonServerComponent(synapseProperties.componentName)
}
