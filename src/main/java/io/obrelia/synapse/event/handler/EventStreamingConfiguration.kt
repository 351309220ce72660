/*
 * Registers EventStreamingProperties with Spring so they bind from configuration; the class itself
 * declares nothing.
 */
package io.obrelia.synapse.event.handler

import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.context.annotation.Configuration

@Configuration
@EnableConfigurationProperties(EventStreamingProperties::class)
class EventStreamingConfiguration
