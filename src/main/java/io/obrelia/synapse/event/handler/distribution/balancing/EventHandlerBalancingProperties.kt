package io.obrelia.synapse.event.handler.distribution.balancing

import java.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.toJavaDuration

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.boot.context.properties.ConstructorBinding

/**
 * Configuration properties for the Event Handler Balancing feature. For the details see individual classes.
 *
 * @property enabled true if the feature is enabled.
 * @property synapseDiscovery property's for connecting to other peer Synapse instances
 * @property webSocket property's for the server
 * @property handlerRunInertia the amount of time we force instances to run an event handler
 * @property consistentHashingFunction function which we'll use for determining the ownership of Event Handlers
 */
@ConstructorBinding
@ConfigurationProperties("synapse.event-handler.balancing")
data class EventHandlerBalancingProperties(
    val enabled: Boolean = false,
    val synapseDiscovery: SynapseDiscovery = SynapseDiscovery(),
    val webSocket: WebSocket = WebSocket(),
    val handlerRunInertia: Duration = 5.seconds.toJavaDuration(),
    val consistentHashingFunction: HashFunction = HashFunction.MURMUR3_32
)
