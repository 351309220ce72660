package io.obrelia.synapse.storage.r2dbc

import io.obrelia.synapse.security.TokenServerAuthentication
import io.obrelia.synapse.storage.ServerAuthenticationStorage
import io.obrelia.synapse.storage.model.PersistedTokenServerAuthentication
import org.springframework.stereotype.Component
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono
import reactor.kotlin.core.publisher.switchIfEmpty

@Component
class ServerAuthenticationStorageR2dbc(
    val tokenServerAuthenticationRepository: TokenServerAuthenticationRepository,
    sensitiveDataEncryptionComponent: SensitiveDataEncryptionComponent
) : MaskedAuthenticationStorage<TokenServerAuthentication>(sensitiveDataEncryptionComponent), ServerAuthenticationStorage {

    /**
     * Masking runs inside fromSupplier, so it happens only on subscription and any exception it
     * throws arrives as an error signal instead of being thrown to the caller.
     */
    override fun add(authentication: TokenServerAuthentication): Mono<TokenServerAuthentication> =
        Mono.fromSupplier { mask(authentication) }
            .flatMap { tokenServerAuthenticationRepository.save(PersistedTokenServerAuthentication(it)) }
            .map(::TokenServerAuthentication)
            .map(::unmask)

    /**
     * Updates only when a row with this id already exists. Otherwise the empty lookup falls
     * through to add, so a missing row is inserted instead of silently ignored.
     */
    override fun update(authentication: TokenServerAuthentication): Mono<TokenServerAuthentication> =
        tokenServerAuthenticationRepository.findById(authentication.id)
            .flatMap {
                // isNew = false marks the entity as existing, so the save is written as an update
                // of the found row rather than an insert.
                tokenServerAuthenticationRepository.save(
                    PersistedTokenServerAuthentication(
                        authentication,
                        isNew = false
                    )
                )
            }
            .map(::TokenServerAuthentication)
            .switchIfEmpty { add(authentication) }

    /**
     * An unknown id yields an empty Mono, not an error.
     */
    override fun findById(id: String): Mono<TokenServerAuthentication> =
        tokenServerAuthenticationRepository.findById(id)
            .map(::TokenServerAuthentication)
            .map { unmask(it) }

    override fun findAll(): Flux<TokenServerAuthentication> =
        tokenServerAuthenticationRepository.findAll()
            .map(::TokenServerAuthentication)
            .map { unmask(it) }

    override fun delete(id: String) = tokenServerAuthenticationRepository.deleteById(id)
}
