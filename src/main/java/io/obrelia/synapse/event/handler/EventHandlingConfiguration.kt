/*
 * Registers EventHandlerProperties as a Spring configuration-properties bean so it can be injected
 * elsewhere.
 */
package io.obrelia.synapse.event.handler

import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.context.annotation.Configuration

@Configuration
@EnableConfigurationProperties(EventHandlerProperties::class)
open class EventHandlingConfiguration
