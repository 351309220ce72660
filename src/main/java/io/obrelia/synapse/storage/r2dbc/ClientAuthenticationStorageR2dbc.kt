/*
 * Stores client authentications in two tables: a meta row holding the id and authentication type,
 * and, for token authentications, a token row keyed by the same id. Writes mask the authentication
 * with the inherited mask before building either row, and reads join the meta row with its token
 * row and unmask the result. The writing methods are marked @Transactional so the meta and token
 * rows are saved or deleted together.
 */
package io.obrelia.synapse.storage.r2dbc

import io.obrelia.synapse.base.ClientAuthentication
import io.obrelia.synapse.base.SensitiveDataEncryptionComponent
import io.obrelia.synapse.base.SynapseAuthenticationType
import io.obrelia.synapse.base.TokenClientAuthenticationBase
import io.obrelia.synapse.base.UnreadableClientAuthentication
import io.obrelia.synapse.storage.ClientAuthenticationStorage
import io.obrelia.synapse.storage.axonserver.MaskedAuthenticationStorage
import org.springframework.transaction.annotation.Transactional
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono
import reactor.kotlin.core.publisher.switchIfEmpty

open class ClientAuthenticationStorageR2dbc(
    val clientAuthenticationRepository: ClientAuthenticationRepository,
    val clientAuthenticationTokenRepository: ClientAuthenticationTokenRepository,
    sensitiveDataEncryptionComponent: SensitiveDataEncryptionComponent
) : MaskedAuthenticationStorage<ClientAuthentication>(sensitiveDataEncryptionComponent), ClientAuthenticationStorage {

    @Transactional
    override fun add(authentication: ClientAuthentication): Mono<ClientAuthentication> {
        // Masking happens before both persisted rows are built, so neither row holds the unmasked
        // data; unmask is applied only to the object handed back.
        val auth = mask(authentication)
        return clientAuthenticationRepository.save(PersistedClientAuthenticationMeta(auth))
            .flatMap {
                // Only token authentications produce a result; for any other type the meta row is
                // saved and the Mono then completes empty.
                if (auth is TokenClientAuthenticationBase) {
                    clientAuthenticationTokenRepository.save(PersistedTokenClientAuthentication(auth))
                        .map { t -> TokenClientAuthentication(it, t) }
                } else Mono.empty()
            }.map {
                unmask(it)
            }
    }

    @Transactional
    override fun update(authentication: ClientAuthentication): Mono<ClientAuthentication> {
        val auth = mask(authentication)
        // An unknown id falls through to add() via switchIfEmpty, so update doubles as an upsert;
        // add() is given the unmasked authentication, since it masks it itself.
        return clientAuthenticationRepository.findById(auth.id).flatMap { old ->
            if (auth.authenticationType() == old.authenticationType) {
                // Passes isNew = false, unlike add, so both the meta and token rows are saved as
                // existing rows.
                clientAuthenticationRepository.save(PersistedClientAuthenticationMeta(auth, isNew = false))
                    .flatMap {
                        if (auth is TokenClientAuthenticationBase) {
                            clientAuthenticationTokenRepository.save(PersistedTokenClientAuthentication(auth,isNew = false))
                                .map { t -> TokenClientAuthentication(it, t) }
                        } else Mono.error(IllegalStateException("Unsupported authentication type"))
                    }
            } else {
                // The type is checked against the stored meta row, and a change is rejected with
                // an error; because the Mono is then not empty, switchIfEmpty does not fall back
                // to add.
                Mono.error(IllegalArgumentException("Cannot change the type of an authentication object"))
            }
        }.map { unmask(it) }
            // No existing entry: store it as a new one
            .switchIfEmpty { add(authentication) }
    }

    override fun findById(id: String): Mono<ClientAuthentication> {
        return clientAuthenticationRepository.findById(id).flatMap {
            retrieveBasedOnMeta(it)
        }.map { unmask(it) }
    }

    /**
     * Joins a meta row with its token row by the shared id; if the token row is missing the result
     * is empty, so findById returns empty and findAll skips that entry instead of failing.
     */
    private fun retrieveBasedOnMeta(
        meta: PersistedClientAuthenticationMeta,
    ): Mono<TokenClientAuthentication> {
        return when (meta.authenticationType) {
            SynapseAuthenticationType.TLS -> TODO()
            SynapseAuthenticationType.TOKEN -> {
                clientAuthenticationTokenRepository.findById(meta.id)
                    .map { t -> TokenClientAuthentication(meta, t) }
            }
        }
    }

    override fun findAll(): Flux<ClientAuthentication> {
        // flatMap may emit entries in a different order than the meta rows are read, since the
        // token lookups can overlap.
        return clientAuthenticationRepository.findAll().flatMap {
            retrieveBasedOnMeta(it)
        }.map { unmask(it) }
    }

    /**
     * Like findAll, but a token that cannot be unmasked, for example after the encryption key
     * changed, is listed as unreadable instead of failing the whole Flux.
     */
    override fun findAllAllowUnreadable(): Flux<ClientAuthentication> {
        return clientAuthenticationRepository.findAll().flatMap {
            retrieveBasedOnMeta(it)
        }.map {
            // Only IllegalArgumentException from unmask is caught; any other error still ends the
            // Flux.
            try {
                unmask(it)
            } catch (e: IllegalArgumentException) {
                UnreadableClientAuthentication(it)
            }
        }
    }

    @Transactional
    override fun delete(authId: String): Mono<Void> {
        // The token row is deleted before the meta row; then() runs the meta deletion even when no
        // meta row exists for authId, so deleting an unknown id completes without error.
        return clientAuthenticationRepository.findById(authId).flatMap {
            when (it.authenticationType) {
                SynapseAuthenticationType.TLS -> TODO()
                SynapseAuthenticationType.TOKEN -> clientAuthenticationTokenRepository.deleteById(it.id)
            }
        }.then(clientAuthenticationRepository.deleteById(authId))
    }

}
