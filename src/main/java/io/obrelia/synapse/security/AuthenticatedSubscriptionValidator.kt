package io.obrelia.synapse.security

import io.obrelia.synapse.base.AuthenticatedSubscription
import io.obrelia.synapse.storage.ClientAuthenticationStorage
import io.obrelia.synapse.storage.ServerAuthenticationStorage
import org.springframework.stereotype.Component
import reactor.core.publisher.Mono

@Component
class AuthenticatedSubscriptionValidator(
    private val clientAuthenticationStorage: ClientAuthenticationStorage,
    private val serverAuthenticationStorage: ServerAuthenticationStorage
) {
    /**
     * Looks up the client and server authentications associated with the given [AuthenticatedSubscription]
     * in storage. Both lookups run concurrently; if an error carries suppressed exceptions, the first
     * suppressed exception is propagated instead.
     *
     * @param subscription The [AuthenticatedSubscription] containing the IDs of the client and server authentications.
     * @return A [Mono] that completes when both lookups complete, or emits an error if either lookup fails.
     */
    fun validate(subscription: AuthenticatedSubscription): Mono<Void> =
        Mono.zipDelayError(
            validateClientAuthenticationExists(subscription),
            validateServerAuthenticationExists(subscription)
        )
            .onErrorMap {
                // Mono.zipDelayError waits for both lookups and wraps several failures in one
                // composite error that carries them as suppressed exceptions. Unwrapping to the
                // first one gives callers a single specific exception rather than the composite.
                if (it.suppressedExceptions.isNotEmpty()) {
                    it.suppressedExceptions.first()
                } else {
                    // With only one failure there are no suppressed exceptions, so the original
                    // error passes through unchanged.
                    it
                }
            }
            .then()

    /**
     * An absent client authentication id gives an empty Mono, so the check passes without a
     * lookup. Only a present id is looked up.
     */
    private fun validateClientAuthenticationExists(subscription: AuthenticatedSubscription): Mono<Void> =
        Mono.justOrEmpty(subscription.clientAuthenticationId())
            .flatMap { clientAuthenticationStorage.findById(it) }
            .then()

    /**
     * The server side follows the same rule: no id means nothing is checked.
     */
    private fun validateServerAuthenticationExists(subscription: AuthenticatedSubscription): Mono<Void> =
        Mono.justOrEmpty(subscription.serverAuthenticationId())
            .flatMap { serverAuthenticationStorage.findById(it) }
            .then()
}
