/*
 * Exposes this process's SynapseInstance as a bean, identified by the internal client id from
 * SynapseProperties.
 */
package io.obrelia.synapse

import io.obrelia.synapse.config.SynapseProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class SynapseConfiguration {
    @Bean
    open fun thisSynapse(synapseProperties: SynapseProperties): SynapseInstance {
        return SynapseInstance(synapseProperties.internal.clientId)
    }
}
