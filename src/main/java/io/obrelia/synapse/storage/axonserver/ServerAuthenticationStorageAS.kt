/*
 * Stores token server authentications by publishing add, update and delete events through an Axon
 * Server event handler, whose registered callbacks write them to an R2DBC repository.
 * Authentications are masked before they go into an event, and reads unmask each repository row
 * after wrapping it in TokenServerAuthentication. add and update finish by reading the entry back,
 * so they return the stored and unmasked state rather than the argument.
 */
package io.obrelia.synapse.storage.axonserver

import io.obrelia.synapse.base.PersistedAuthentication
import io.obrelia.synapse.base.SensitiveDataEncryptionComponent
import io.obrelia.synapse.base.TokenServerAuthenticationBase
import io.obrelia.synapse.base.UnreadableTokenServerAuthentication
import io.obrelia.synapse.storage.ServerAuthenticationStorage
import io.obrelia.synapse.storage.r2dbc.PersistedTokenServerAuthentication
import io.obrelia.synapse.storage.r2dbc.TokenServerAuthenticationRepository
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono
import reactor.kotlin.core.publisher.switchIfEmpty

class ServerAuthenticationStorageAS(
    private val repository: TokenServerAuthenticationRepository,
    private val axonServerEventHandler: AxonServerEventHandler,
    sensitiveDataEncryptionComponent: SensitiveDataEncryptionComponent
) : MaskedAuthenticationStorage<TokenServerAuthenticationBase>(sensitiveDataEncryptionComponent),
    ServerAuthenticationStorage {

    companion object {
        val logger: Logger = LoggerFactory.getLogger(ServerAuthenticationStorageAS::class.java)
    }

    /**
     * The callbacks are registered at construction, so they are in place before this instance
     * publishes any event.
     */
    init {
        axonServerEventHandler.register(AddServerAuthentication::class.java, this::addAuthentication)
        axonServerEventHandler.register(UpdateServerAuthentication::class.java, this::updateAuthentication)
        axonServerEventHandler.register(DeleteServerAuthentication::class.java, this::deleteAuthentication)
    }

    /**
     * block() makes each callback wait until the repository call completes before it returns.
     */
    private fun deleteAuthentication(event: DeleteServerAuthentication) {
        repository.deleteById(event.id).block()
    }

    private fun updateAuthentication(event: UpdateServerAuthentication) {
        repository.save(event.asPersistedTokenServerAuthentication()).block()
    }

    private fun addAuthentication(event: AddServerAuthentication) {
        repository.save(event.asPersistedTokenServerAuthentication()).block()
    }

    /**
     * The entry is looked up by id after publishing, so the result comes from the repository, not
     * from the argument.
     */
    override fun add(authentication: TokenServerAuthenticationBase): Mono<TokenServerAuthenticationBase> {
        return axonServerEventHandler.publish(AddServerAuthentication(authentication.mask()))
            .then(findById(authentication.id))
    }

    /**
     * The existing row is checked first: an unknown id fails with
     * ServerAuthenticationNotFoundException and publishes no event.
     */
    override fun update(authentication: TokenServerAuthenticationBase): Mono<TokenServerAuthenticationBase> {
        return repository.findById(authentication.id)
            .switchIfEmpty(Mono.error(ServerAuthenticationStorage.ServerAuthenticationNotFoundException(authentication.id)))
            .flatMap {
                axonServerEventHandler.publish(UpdateServerAuthentication(authentication.mask()))
            }.then(findById(authentication.id))
    }

    /**
     * The lambda form of switchIfEmpty builds the not-found error only when the repository emits
     * nothing.
     */
    override fun findById(id: String): Mono<TokenServerAuthenticationBase> {
        return repository.findById(id)
            .switchIfEmpty {
                Mono.error(ServerAuthenticationStorage.ServerAuthenticationNotFoundException(id))
            }
            .map { TokenServerAuthentication(it).unmask() }
    }

    override fun findAll(): Flux<TokenServerAuthenticationBase> {
        return repository.findAll()
            .map { TokenServerAuthentication(it).unmask() }
    }

    /**
     * Only IllegalArgumentException is caught, so any other failure while unmasking still ends the
     * Flux with an error.
     */
    override fun findAllAllowUnreadable(): Flux<TokenServerAuthenticationBase> {
        return repository.findAll()
            .map { TokenServerAuthentication(it) }
            .map { authentication ->
                // Entries whose sensitive data cannot be unmasked are returned as unreadable instead of failing
                try {
                    authentication.unmask()
                } catch (e: IllegalArgumentException) {
                    ClientAuthenticationStorageAS.logger.error("Could not read client authentication: ${e.message}")
                    UnreadableTokenServerAuthentication(authentication)
                }
            }
    }

    /**
     * Publishes the delete event without checking that the id exists.
     */
    override fun delete(id: String): Mono<Void> {
        return axonServerEventHandler.publish(DeleteServerAuthentication(id))
    }

    data class TokenServerAuthentication(
        private val token : String,
        override val name: String,
        override val id: String,
    ) : TokenServerAuthenticationBase {

        override val axonServerToken: String
            get() = token

        /**
         * Only the token goes through replacementFunction, while name and id are copied unchanged;
         * the unchecked cast means the caller's T must be a type this data class satisfies.
         */
        override fun <T : PersistedAuthentication> replaceSensitiveData(replacementFunction: (String) -> String): T {
            @Suppress("UNCHECKED_CAST")
            return copy(token = replacementFunction(token)) as T
        }

        /**
         * Builds the wrapper from a repository row by copying its token, name and id.
         */
        constructor(persistedTokenServerAuthentication: PersistedTokenServerAuthentication)
                : this(
            persistedTokenServerAuthentication.token,
            persistedTokenServerAuthentication.name,
            persistedTokenServerAuthentication.id
        )
    }
}
