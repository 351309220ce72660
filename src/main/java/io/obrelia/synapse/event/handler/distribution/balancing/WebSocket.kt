/*
 * Holds the WebSocket endpoint path appended to the server URL and the reconnect polling interval.
 */
package io.obrelia.synapse.event.handler.distribution.balancing

import java.time.Duration

import org.springframework.boot.context.properties.ConstructorBinding

@ConstructorBinding
data class WebSocket(val platformEndpoint:String = "axonserver-platform-websocket",
                     val reconnectInterval: Duration = Duration.ofSeconds(3))
