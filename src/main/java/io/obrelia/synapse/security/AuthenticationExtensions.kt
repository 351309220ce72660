/*
 * Attaches the current authentication token to a request when auth is enabled and emits that same
 * request either way. When no token is current, the request passes through unchanged.
 */
package io.obrelia.synapse.security

import io.obrelia.synapse.config.SynapseProperties
import io.obrelia.synapse.event.dispatcher.AuthenticableRequest

import reactor.core.publisher.Mono
import reactor.kotlin.core.publisher.toMono

fun <T : AuthenticableRequest> T.withTokenIfAuthIsEnabled(synapseProperties: SynapseProperties): Mono<T> {
    if (synapseProperties.auth.enabled) {
        return getCurrentToken()
            .map { token ->
                this.authenticationToken = token
                this
            }
            .switchIfEmpty(this.toMono())
    } else {
        return this.toMono()
    }
}
