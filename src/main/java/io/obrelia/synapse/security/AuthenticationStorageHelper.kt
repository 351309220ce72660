/*
 * Loads the stored server and client authentications that a subscription refers to and attaches
 * them to a MaybeAuthenticatedSubscription wrapper. Either slot stays unset when its id is null or
 * storage finds no record.
 */
package io.obrelia.synapse.security

import io.obrelia.synapse.base.AuthenticatedSubscription
import io.obrelia.synapse.storage.ClientAuthenticationStorage
import io.obrelia.synapse.storage.ServerAuthenticationStorage
import org.springframework.stereotype.Component
import reactor.core.publisher.Mono
import reactor.kotlin.core.publisher.toMono

const val authenticationReadErrorMessage = "Authentication not readable"

@Component
class AuthenticationStorageHelper(
    private val clientAuthenticationStorage: ClientAuthenticationStorage,
    private val serverAuthenticationStorage: ServerAuthenticationStorage,
) {

    fun <T : AuthenticatedSubscription> retrieveAuthentication(subscription: T): Mono<MaybeAuthenticatedSubscription<T>> {
        val maybeAuthenticatedSubscription = MaybeAuthenticatedSubscription(subscription)
        // A lookup is built only for a non-null id; a null id leaves a null Mono, and the matching
        // step below passes the wrapper through untouched.
        val serverMono = subscription.serverAuthenticationId()?.let { serverAuthenticationStorage.findById(it) }
        val clientMono = subscription.clientAuthenticationId()?.let { clientAuthenticationStorage.findById(it) }
        // Server authentication is applied first, then client, each on the copy produced by the
        // step before. defaultIfEmpty keeps the current wrapper when storage finds nothing, so the
        // result never completes empty, though a storage error still propagates.
        return maybeAuthenticatedSubscription.toMono()
            .flatMap { sub -> serverMono?.mapNotNull { auth -> sub.copy(serverAuthentication = auth) }?.defaultIfEmpty(sub) ?: sub.toMono() }
            .flatMap { sub -> clientMono?.mapNotNull { auth -> sub.copy(clientAuthentication = auth) }?.defaultIfEmpty(sub) ?: sub.toMono() }
    }

}
