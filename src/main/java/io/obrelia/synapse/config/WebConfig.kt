/*
 * Configures WebFlux for the app: exact path matching, a CORS policy taken from the security
 * settings, and the main JSON mapper.
 */
package io.obrelia.synapse.config

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.datatype.jsr310.JSR310Module
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Primary
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder
import org.springframework.web.reactive.config.CorsRegistry
import org.springframework.web.reactive.config.PathMatchConfigurer
import org.springframework.web.reactive.config.WebFluxConfigurer

@Configuration
class WebConfig(val synapseProperties: SynapseProperties) : WebFluxConfigurer {
    override fun configurePathMatching(configurer: PathMatchConfigurer) {
        // A trailing slash is not ignored, so /foo/ does not match a handler mapped to /foo.
        configurer.setUseTrailingSlashMatch(false)
    }

    override fun addCorsMappings(registry: CorsRegistry) {
        // Applies to every path; cross-origin calls with methods outside this list, such as PATCH,
        // are refused.
        registry.addMapping("/**")
                .allowedOrigins(synapseProperties.security.corsAllowedOrigins)
                .allowedMethods("GET", "POST", "PUT", "DELETE", "HEAD")
    }

    @Bean
    @Primary
    fun objectMapper(builder: Jackson2ObjectMapperBuilder): ObjectMapper? {
        // Starts from Spring's configured builder so its settings are kept, then adds java.time
        // support.
        val mapper = builder.build<ObjectMapper>()
        mapper.registerModule(JSR310Module())
        return mapper
    }
}
