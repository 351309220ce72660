/*
 * Stores token server authentications through a reactive repository, masking each one with the
 * encryption component passed to MaskedAuthenticationStorage before it is saved. Each read and
 * each save result is wrapped as a TokenServerAuthentication and unmasked, so callers see plain
 * values while the table holds masked ones. Delete works on the id alone and needs no unmasking.
 */
package io.obrelia.synapse.storage.r2dbc

import io.obrelia.synapse.base.SensitiveDataEncryptionComponent
import io.obrelia.synapse.base.TokenServerAuthenticationBase
import io.obrelia.synapse.base.UnreadableTokenServerAuthentication
import io.obrelia.synapse.storage.ServerAuthenticationStorage
import io.obrelia.synapse.storage.axonserver.MaskedAuthenticationStorage
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono
import reactor.kotlin.core.publisher.switchIfEmpty

class ServerAuthenticationStorageR2dbc(
    val tokenServerAuthenticationRepository: TokenServerAuthenticationRepository,
    sensitiveDataEncryptionComponent: SensitiveDataEncryptionComponent
) : MaskedAuthenticationStorage<TokenServerAuthenticationBase>(sensitiveDataEncryptionComponent), ServerAuthenticationStorage {

    /**
     * Masking runs inside fromSupplier, so it happens on subscription and a masking failure
     * arrives as an error signal rather than being thrown when add is called. The saved row is
     * unmasked again before it is returned.
     */
    override fun add(authentication: TokenServerAuthenticationBase): Mono<TokenServerAuthenticationBase> =
        Mono.fromSupplier { mask(authentication) }
            .flatMap { tokenServerAuthenticationRepository.save(PersistedTokenServerAuthentication(it)) }
            .map<TokenServerAuthenticationBase>(::TokenServerAuthentication)
            .map(::unmask)

    /**
     * Updates only when a row with this id already exists. Otherwise the empty lookup falls
     * through to add, so a missing row is inserted instead of silently ignored. Like add, it
     * stores the token masked.
     */
    override fun update(authentication: TokenServerAuthenticationBase): Mono<TokenServerAuthenticationBase> =
        tokenServerAuthenticationRepository.findById(authentication.id)
            .flatMap {
                // The update path passes isNew = false, while add relies on the constructor's
                // default for that flag.
                tokenServerAuthenticationRepository.save(
                    PersistedTokenServerAuthentication(
                        mask(authentication),
                        isNew = false
                    )
                )
            }
            .map<TokenServerAuthenticationBase>(::TokenServerAuthentication)
            .map(::unmask)
            .switchIfEmpty { add(authentication) }

    /**
     * No row yields an empty Mono, and a row whose token cannot be unmasked yields an error.
     */
    override fun findById(id: String): Mono<TokenServerAuthenticationBase> =
        tokenServerAuthenticationRepository.findById(id)
            .map(::TokenServerAuthentication)
            .map { unmask(it) }

    override fun findAll(): Flux<TokenServerAuthenticationBase> =
        tokenServerAuthenticationRepository.findAll()
            .map(::TokenServerAuthentication)
            .map { unmask(it) }

    /**
     * Like findAll, but a token that cannot be unmasked is listed as unreadable instead of failing
     * the whole Flux.
     */
    override fun findAllAllowUnreadable(): Flux<TokenServerAuthenticationBase> =
        tokenServerAuthenticationRepository.findAll()
            .map(::TokenServerAuthentication)
            .map {
                // Only IllegalArgumentException is caught here, so any other failure still ends
                // the Flux.
                try {
                    unmask(it)
                } catch (e: IllegalArgumentException) {
                    UnreadableTokenServerAuthentication(it)
                }
            }

    /**
     * Delete returns whatever the repository's deleteById returns.
     */
    override fun delete(id: String) = tokenServerAuthenticationRepository.deleteById(id)
}
