/*
 * Wires R2DBC storage implementations for event, query and command subscriptions and for server
 * and client authentication into the Spring context. Each bean method takes the repositories
 * Spring injects and passes them straight to the storage constructor. Only the two authentication
 * stores also receive the SensitiveDataEncryptionComponent.
 */
package io.obrelia.synapse.storage.r2dbc

import io.obrelia.synapse.base.SensitiveDataEncryptionComponent
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
@ConditionalOnProperty(name = ["synapse.storage.type"], havingValue = "local", matchIfMissing = true)
class LocalStorageConfiguration {

    @Bean
    fun eventSubscriptionStorageR2dbc(eventSubscriptionRepository: EventSubscriptionRepository): EventSubscriptionStorageR2dbc =
        EventSubscriptionStorageR2dbc(eventSubscriptionRepository)

    @Bean
    fun querySubscriptionStorageR2dbc(repository: QuerySubscriptionRepository): QuerySubscriptionStorageR2dbc = QuerySubscriptionStorageR2dbc(repository)

    @Bean
    fun commandSubscriptionStorageR2dbc(repository: CommandSubscriptionRepository): CommandSubscriptionStorageR2dbc = CommandSubscriptionStorageR2dbc(repository)

    @Bean
    fun serverAuthenticationStorageR2dbc(
        tokenServerAuthenticationRepository: TokenServerAuthenticationRepository,
        sensitiveDataEncryptionComponent: SensitiveDataEncryptionComponent
    ): ServerAuthenticationStorageR2dbc = ServerAuthenticationStorageR2dbc(tokenServerAuthenticationRepository, sensitiveDataEncryptionComponent)

    /**
     * Arguments reach the constructor in this order: client repository, token repository,
     * encryption component.
     */
    @Bean
    fun clientAuthenticationStorageR2dbc(
        clientAuthenticationRepository: ClientAuthenticationRepository,
        clientAuthenticationTokenRepository: ClientAuthenticationTokenRepository,
        sensitiveDataEncryptionComponent: SensitiveDataEncryptionComponent
    ): ClientAuthenticationStorageR2dbc = ClientAuthenticationStorageR2dbc(
        clientAuthenticationRepository,
        clientAuthenticationTokenRepository,
        sensitiveDataEncryptionComponent
    )
}
