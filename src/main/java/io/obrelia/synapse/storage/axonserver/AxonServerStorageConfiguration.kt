/*
 * Spring configuration, active only when synapse.storage.type is axonserver, that binds
 * AxonServerStorageProperties and creates the Axon Server storage beans. It registers an
 * AxonServerComponent under the configured component name. Each of the five subscription and
 * authentication storage beans gets its repository and the one shared AxonServerEventHandler, so
 * they all share its connection and stream.
 */
package io.obrelia.synapse.storage.axonserver

import io.obrelia.synapse.AxonServerComponent
import io.obrelia.synapse.base.SensitiveDataEncryptionComponent
import io.obrelia.synapse.storage.r2dbc.ClientAuthenticationRepository
import io.obrelia.synapse.storage.r2dbc.ClientAuthenticationTokenRepository
import io.obrelia.synapse.storage.r2dbc.CommandSubscriptionRepository
import io.obrelia.synapse.storage.r2dbc.EventSubscriptionRepository
import io.obrelia.synapse.storage.r2dbc.QuerySubscriptionRepository
import io.obrelia.synapse.storage.r2dbc.TokenServerAuthenticationRepository
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
@ConditionalOnProperty(name = ["synapse.storage.type"], havingValue = "axonserver")
@EnableConfigurationProperties(AxonServerStorageProperties::class)
open class AxonServerStorageConfiguration(
    private val axonServerStorageProperties: AxonServerStorageProperties
) {
    /**
     * The name comes from the componentName property, which defaults to synapse-storage.
     */
    @Bean
    open fun synapseStorageAxonServerComponent(): AxonServerComponent =
        AxonServerComponent(axonServerStorageProperties.componentName)

    /**
     * The configuration parameter is the same properties bean this class holds, injected again.
     */
    @Bean
    open fun eventSubscriptionStorageAS(
        eventSubscriptionRepository: EventSubscriptionRepository,
        configuration: AxonServerStorageProperties,
        axonServerEventHandler: AxonServerEventHandler
    ) = EventSubscriptionStorageAS(eventSubscriptionRepository, configuration, axonServerEventHandler)

    @Bean
    open fun commandSubscriptionStorageAS(
        commandSubscriptionRepository: CommandSubscriptionRepository,
        axonServerEventHandler: AxonServerEventHandler
    ) = CommandSubscriptionStorageAS(commandSubscriptionRepository, axonServerEventHandler)

    @Bean
    open fun querySubscriptionStorageAS(
        querySubscriptionRepository: QuerySubscriptionRepository,
        axonServerEventHandler: AxonServerEventHandler
    ) = QuerySubscriptionStorageAS(querySubscriptionRepository, axonServerEventHandler)

    /**
     * Both authentication storages also take SensitiveDataEncryptionComponent, and the client one
     * additionally takes the token repository.
     */
    @Bean
    open fun serverAuthenticationStorageAS(
        repository: TokenServerAuthenticationRepository,
        axonServerEventHandler: AxonServerEventHandler,
        sensitiveDataEncryptionComponent: SensitiveDataEncryptionComponent
    ) = ServerAuthenticationStorageAS(repository, axonServerEventHandler, sensitiveDataEncryptionComponent)

    @Bean
    open fun clientAuthenticationStorageAS(
        repository: ClientAuthenticationRepository,
        tokenRepository: ClientAuthenticationTokenRepository,
        axonServerEventHandler: AxonServerEventHandler,
        sensitiveDataEncryptionComponent: SensitiveDataEncryptionComponent
    ) = ClientAuthenticationStorageAS(repository, tokenRepository, axonServerEventHandler, sensitiveDataEncryptionComponent)
}
