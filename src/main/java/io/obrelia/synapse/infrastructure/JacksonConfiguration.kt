package io.obrelia.synapse.infrastructure

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.KotlinModule
import org.openapitools.jackson.nullable.JsonNullableModule
import org.springframework.boot.autoconfigure.jackson.Jackson2ObjectMapperBuilderCustomizer
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder

/**
 * Configuration class for customizing Jackson JSON serialization and deserialization.
 * Provides custom Jackson modules and settings for handling Kotlin types, Java time types, and nullable JSON values.
 */
@Configuration
class JacksonConfiguration {

    /**
     * Configures a Kotlin module for Jackson.
     * Adds support for Kotlin data classes, default arguments, and null safety.
     */
    @Bean
    fun kotlinModule() = KotlinModule.Builder().build()

    /**
     * Configures a JavaTime module for Jackson.
     * Adds support for Java 8 date and time types.
     */
    @Bean
    fun javaTimeModule() = JavaTimeModule()

    /**
     * Configures a JsonNullable module for Jackson.
     * Adds support for the JsonNullable type.
     */
    @Bean
    fun jsonNullableModule() = JsonNullableModule()

    /**
     * Customizes the Jackson2ObjectMapperBuilder to exclude null values during serialization.
     * 
     * @return A customizer that configures the ObjectMapper to exclude null values
     */
    @Bean
    fun jacksonBuilderCustomizer(): Jackson2ObjectMapperBuilderCustomizer {
        // Spring Boot applies this customizer to the builder behind the auto-configured
        // ObjectMapper, so null properties are left out of every serialized response. A
        // JsonNullable field that is undefined is not affected by this rule, because it is not
        // null.
        return Jackson2ObjectMapperBuilderCustomizer { builder: Jackson2ObjectMapperBuilder ->
            builder.serializationInclusion(JsonInclude.Include.NON_NULL)
        }
    }
}
