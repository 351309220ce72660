/*
 * Binds bufferSize under the synapse.event.streaming prefix through the constructor, with 100 as
 * its default.
 */
package io.obrelia.synapse.event.handler

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.boot.context.properties.ConstructorBinding

@ConfigurationProperties(prefix = "synapse.event.streaming")
@ConstructorBinding
data class EventStreamingProperties (
    val bufferSize: Int = 100)
