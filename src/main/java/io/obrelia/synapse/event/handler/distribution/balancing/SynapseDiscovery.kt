/*
 * Discovery settings: request timeout, delay before retrying after a failure, and poll period,
 * where zero disables polling.
 */
package io.obrelia.synapse.event.handler.distribution.balancing

import org.springframework.boot.context.properties.ConstructorBinding
import java.time.Duration

@ConstructorBinding
data class SynapseDiscovery(
    val timeout: Duration = Duration.ofSeconds(3),
    val retryInterval: Duration = Duration.ofSeconds(3),
    val pollInterval: Duration = Duration.ofSeconds(0)
)
