/*
 * Spring configuration that adds Jackson's Kotlin module and supplies exactly one
 * SensitiveDataEncryptionComponent, chosen by synapse.auth.enabled: AES encryption when it is
 * enabled, a pass-through otherwise.
 */
package io.obrelia.synapse.storage.r2dbc

import com.fasterxml.jackson.module.kotlin.KotlinModule
import io.obrelia.synapse.config.HttpBridgeProperties
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.boot.autoconfigure.jackson.Jackson2ObjectMapperBuilderCustomizer
import com.fasterxml.jackson.databind.ObjectMapper
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class SensitiveDataEncryptionConfiguration {

    /**
     * Adds the Kotlin module to the ObjectMapper that Boot builds, which is the mapper injected
     * into the AES component below.
     */
    @Bean
    open fun kotlinModuleObjectMapperCustomizer(): Jackson2ObjectMapperBuilderCustomizer {
        return Jackson2ObjectMapperBuilderCustomizer { builder ->
            builder.modules(KotlinModule.Builder().build())
        }
    }

    @Bean
    @ConditionalOnProperty("synapse.auth.enabled")
    open fun sensitiveDataEncryptionComponentAES(
        httpBridgeProperties: HttpBridgeProperties, objectMapper: ObjectMapper
    ): SensitiveDataEncryptionComponent {
        return AESSensitiveDataEncryptionComponent(httpBridgeProperties, objectMapper)
    }

    @Bean
    @ConditionalOnProperty(name = ["synapse.auth.enabled"], havingValue = "false", matchIfMissing = true)
    open fun sensitiveDataEncryptionComponentNop(
        httpBridgeProperties: HttpBridgeProperties
    ): SensitiveDataEncryptionComponent {
        return object : SensitiveDataEncryptionComponent {

            /**
             * Both directions return their input unchanged, so stored values stay in plaintext.
             */
            override fun encryptSensitiveData(sensitiveData: String): String {
                return sensitiveData
            }

            override fun decryptSensitiveData(encryptedDataEnvelopeJson: String): String {
                return encryptedDataEnvelopeJson
            }
        }
    }
}
