/*
 * Spring Boot entry point with scheduling and an OpenAPI definition enabled.
 */
package io.obrelia.synapse

import io.swagger.v3.oas.annotations.OpenAPIDefinition
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.builder.SpringApplicationBuilder
import org.springframework.scheduling.annotation.EnableScheduling

@SpringBootApplication
@EnableScheduling
@OpenAPIDefinition
open class Synapse {
    companion object {
        @JvmStatic fun main(args: Array<String>) {
            // Setting spring.config.name makes Spring Boot read axonsynapse configuration files
            // instead of application ones.
            SpringApplicationBuilder(Synapse::class.java)
                .properties(mapOf("spring.config.name" to "axonsynapse"))
                .run(*args);
        }
    }
}
