package io.obrelia.synapse.transport.rest

import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.context.annotation.Configuration

/**
 * Configuration class for enabling HTTP transport properties.
 */
@Configuration
@EnableConfigurationProperties(HttpTransportProperties::class)
class HttpTransportConfiguration
