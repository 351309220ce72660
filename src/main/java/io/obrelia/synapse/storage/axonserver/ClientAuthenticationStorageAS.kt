/*
 * Stores client authentications by publishing add, update and delete events through an event
 * handler and applying those events to two reactive repositories: one holding metadata (type,
 * name, id) and one holding tokens under the same id. Public writes pass the authentication
 * through mask before publishing. Reads join each metadata row with its token row and unmask the
 * result. A metadata row with no token row comes back as a metadata-only view. The event callbacks
 * registered at construction are the only code here that writes to the repositories, and each one
 * blocks until its writes finish.
 */
package io.obrelia.synapse.storage.axonserver

import io.obrelia.synapse.base.ClientAuthentication
import io.obrelia.synapse.base.PersistedAuthentication
import io.obrelia.synapse.base.SensitiveDataEncryptionComponent
import io.obrelia.synapse.base.SynapseAuthenticationType
import io.obrelia.synapse.base.TokenClientAuthenticationBase
import io.obrelia.synapse.base.UnreadableClientAuthentication
import io.obrelia.synapse.storage.ClientAuthenticationStorage
import io.obrelia.synapse.storage.r2dbc.ClientAuthenticationRepository
import io.obrelia.synapse.storage.r2dbc.ClientAuthenticationTokenRepository
import io.obrelia.synapse.storage.r2dbc.PersistedClientAuthenticationMeta
import io.obrelia.synapse.storage.r2dbc.PersistedTokenClientAuthentication
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono
import reactor.kotlin.core.publisher.switchIfEmpty

class ClientAuthenticationStorageAS(
    private val repository: ClientAuthenticationRepository,
    private val tokenRepository: ClientAuthenticationTokenRepository,
    private val axonServerEventHandler: AxonServerEventHandler,
    sensitiveDataEncryptionComponent: SensitiveDataEncryptionComponent
): ClientAuthenticationStorage, MaskedAuthenticationStorage<ClientAuthentication>(sensitiveDataEncryptionComponent) {


    init {
        // Registration happens in init, so the handlers are bound before this object can publish
        // any event.
        axonServerEventHandler.register(AddClientAuthentication::class.java, ::addAuthentication)
        axonServerEventHandler.register(UpdateClientAuthentication::class.java, ::updateAuthentication)
        axonServerEventHandler.register(DeleteClientAuthentication::class.java, ::deleteAuthentication)
    }

    /**
     * Looks up the metadata first because its type decides which detail row to remove; the
     * metadata row itself is removed last. If no metadata row exists, the flatMap is skipped and
     * only the metadata delete runs.
     */
    private fun deleteAuthentication(event: DeleteClientAuthentication) {
        repository.findById(event.id)
            .flatMap {
                when(it.authenticationType) {
                    SynapseAuthenticationType.TOKEN-> tokenRepository.deleteById(it.id)
                    SynapseAuthenticationType.TLS -> TODO()
                }
            }
            .then(repository.deleteById(event.id))
            .block()
    }

    private fun updateAuthentication(event: UpdateClientAuthentication) {
        // The metadata row is saved first and the token row second. The same order is used when
        // adding, so a save replaces both rows for the id.
        repository.save(event.asPersistedClientAuthenticationMeta())
            .then(tokenRepository.save(event.asPersistedClientAuthentication()))
            .block()
    }

    private fun addAuthentication(event: AddClientAuthentication) {
        repository.save(event.asPersistedClientAuthenticationMeta())
            .then(tokenRepository.save(event.asPersistedClientAuthentication()))
            .block()
    }

    companion object {
        val logger: Logger = LoggerFactory.getLogger(ClientAuthenticationStorageAS::class.java)
    }

    override fun add(authentication: ClientAuthentication): Mono<ClientAuthentication> {
        // Masking happens before the type check, so the published event never carries the unmasked
        // token. Only token-based authentications are accepted; any other type fails with an
        // error.
        return Mono.just(mask(authentication))
            .flatMap {
                when (it) {
                    is TokenClientAuthenticationBase -> {
                        addTokenClientAuthentication(it)
                    }

                    else -> Mono.error(RuntimeException("Unsupported authentication type"))
                }
            }
    }

    /**
     * A token authentication rebuilt from storage, holding the token exactly as it was stored.
     */
    data class TokenClientAuthentication(
        private val token: String,
        private val authenticationType: SynapseAuthenticationType,
        override val name: String,
        override val id: String,
    ): TokenClientAuthenticationBase {
        /**
         * Joins the two rows for one id: the token comes from the token row and everything else
         * from the metadata row.
         */
        constructor(clientAuthenticationMeta: PersistedClientAuthenticationMeta, tokenClientAuthentication: PersistedTokenClientAuthentication) : this(
            tokenClientAuthentication.token, clientAuthenticationMeta.authenticationType, clientAuthenticationMeta.name, clientAuthenticationMeta.id
        )

        override fun token(): String {
            return token
        }

        override fun authenticationType(): SynapseAuthenticationType {
            return authenticationType
        }

        override fun <T : PersistedAuthentication> replaceSensitiveData(replacementFunction: (String) -> String): T {
            // Only the token is transformed; the copy keeps the type, name and id. The cast to T
            // is unchecked.
            return copy(token = replacementFunction(token)) as T
        }
    }

    /**
     * Builds the token-bearing view. The private overload below handles metadata that has no token
     * row.
     */
    fun map(clientAuthenticationMeta: PersistedClientAuthenticationMeta, tokenClientAuthentication: PersistedTokenClientAuthentication): TokenClientAuthenticationBase {
        return TokenClientAuthentication(clientAuthenticationMeta, tokenClientAuthentication)
    }

    private fun addTokenClientAuthentication(authentication: TokenClientAuthenticationBase): Mono<ClientAuthentication> {
        // Once publishing completes, the authentication is read back through findById, so the
        // caller receives the unmasked stored form.
        return axonServerEventHandler.publish(AddClientAuthentication(authentication))
            .then(findById(authentication.id))
    }

    override fun update(authentication: ClientAuthentication): Mono<ClientAuthentication> {
        return Mono.just(mask(authentication))
            .flatMap {
                when (it) {
                    is TokenClientAuthenticationBase -> {
                        updateTokenClientAuthentication(it)
                    }

                    else -> Mono.error(RuntimeException("Unsupported authentication type"))
                }
            }
    }

    private fun updateTokenClientAuthentication(authentication: TokenClientAuthenticationBase): Mono<ClientAuthentication> {
        // Requires an existing metadata row: an unknown id fails with a plain RuntimeException,
        // and nothing is published.
        return repository.findById(authentication.id)
            .switchIfEmpty(Mono.error(RuntimeException("Authentication ${authentication.id} not found")))
            .flatMap { axonServerEventHandler.publish(UpdateClientAuthentication(authentication)) }
            .then(findById(authentication.id))
    }

    override fun findById(id: String): Mono<ClientAuthentication> {
        // A missing metadata row fails with ClientAuthenticationNotFoundException. A missing token
        // row is not an error and yields the metadata-only view, whose replaceSensitiveData leaves
        // it unchanged.
        return repository.findById(id).switchIfEmpty { Mono.error(ClientAuthenticationStorage.ClientAuthenticationNotFoundException(id)) }
            .flatMap { meta ->
                tokenRepository.findById(id)
                    .map {  unmask(map(meta, it)) }
                    .switchIfEmpty(Mono.just(map(meta)))
            }
    }

    override fun findAll(): Flux<ClientAuthentication> {
        // Each entry is resolved the same way as in findById. Because flatMap merges the inner
        // lookups concurrently, the output order can differ from the repository order.
        return repository.findAll()
            .flatMap {
                meta ->
                tokenRepository.findById(meta.id)
                    .map { unmask(map(meta, it)) }
                    .switchIfEmpty(Mono.just(map(meta)))
            }
    }

    // Used for authentications that have no stored token.
    private fun map(clientAuthenticationMeta: PersistedClientAuthenticationMeta) : ClientAuthentication {
        // This view holds no secret, so replaceSensitiveData returns it unchanged.
        return object : ClientAuthentication {
            override fun authenticationType(): SynapseAuthenticationType {
                return clientAuthenticationMeta.authenticationType
            }

            override val name: String
                get() = clientAuthenticationMeta.name

            override fun <T : PersistedAuthentication> replaceSensitiveData(replacementFunction: (String) -> String): T {
                return this as T
            }

            override val id: String
                get() = clientAuthenticationMeta.id
        }
    }

    override fun findAllAllowUnreadable(): Flux<ClientAuthentication> {
        // Works like findAll, except that an entry whose token cannot be unmasked does not end the
        // stream.
        return repository.findAll()
            .flatMap { meta ->
                tokenRepository.findById(meta.id)
                    .map {  map(meta, it) }
                    .map {
                        try {
                            unmask(it)
                        } catch (e: IllegalArgumentException) {
                            // Only IllegalArgumentException is caught. The entry is wrapped while
                            // still masked and logged, and any other exception still fails the
                            // stream.
                            val unreadable = UnreadableClientAuthentication(it)
                            logger.error("Could not read client authentication: ${e.message}")
                            unreadable
                        }
                    }
                    .switchIfEmpty(Mono.just(map(meta)))
            }
    }

    override fun delete(id: String): Mono<Void> {
        // An unknown id fails before any event is published. Otherwise the result completes when
        // publishing completes.
        return repository.findById(id).switchIfEmpty(Mono.error(ClientAuthenticationStorage.ClientAuthenticationNotFoundException(id)))
            .flatMap { axonServerEventHandler.publish(DeleteClientAuthentication(id)) }
    }
}
