/*
 * Registers Jackson's Kotlin module on the application's ObjectMapper builder and selects a
 * SensitiveDataEncryptionComponent bean based on the synapse.auth.sensitive-data-encryption-key
 * property.
 */
package io.obrelia.synapse.security

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

import io.obrelia.synapse.base.SensitiveDataEncryptionComponent
import io.obrelia.synapse.config.SynapseProperties

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.boot.autoconfigure.jackson.Jackson2ObjectMapperBuilderCustomizer
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class SensitiveDataEncryptionConfiguration {

    @Bean
    fun kotlinModuleObjectMapperCustomizer(): Jackson2ObjectMapperBuilderCustomizer {
        return Jackson2ObjectMapperBuilderCustomizer { jacksonObjectMapperBuilder ->
            jacksonObjectMapperBuilder.modules(KotlinModule.Builder().build())
        }
    }

    /**
     * Both component beans test the same key property; this one builds
     * AESSensitiveDataEncryptionComponent from the properties and the ObjectMapper.
     */
    @Bean
    @ConditionalOnProperty(name = ["synapse.auth.sensitive-data-encryption-key"], havingValue = "", matchIfMissing = false)
    fun sensitiveDataEncryptionComponentAES(synapseProperties: SynapseProperties, objectMapper: ObjectMapper): SensitiveDataEncryptionComponent {
        return AESSensitiveDataEncryptionComponent(synapseProperties, objectMapper);
    }
    /**
     * Chosen when the key property is absent or set to "false"; matchIfMissing makes this the
     * default.
     */
    @Bean
    @ConditionalOnProperty(name = ["synapse.auth.sensitive-data-encryption-key"], havingValue = "false", matchIfMissing = true)
    fun sensitiveDataEncryptionComponentNop(synapseProperties: SynapseProperties): SensitiveDataEncryptionComponent {
        // Pass-through: encrypt and decrypt return their input unchanged, so data is stored as
        // given and a round trip returns the original string.
        return object: SensitiveDataEncryptionComponent{
            override fun encryptSensitiveData(sensitiveData: String) = sensitiveData

            override fun decryptSensitiveData(encryptedDataEnvelopeJson: String) = encryptedDataEnvelopeJson
        }
    }
}
