/*
 * Authenticates reactive requests according to the token type. Application tokens go to the token
 * service, username/password tokens go to the user service, and any other type yields an empty
 * result. When a service emits nothing, the incoming token itself is returned.
 */
package io.obrelia.synapse.security

import org.springframework.security.authentication.ReactiveAuthenticationManager
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.Authentication
import org.springframework.stereotype.Component
import reactor.core.publisher.Mono

@Component
class AxonServerAuthenticationManager(
    private val axonServerTokenService: AxonServerTokenService,
    private val axonServerUserService: AxonServerUserService,
) : ReactiveAuthenticationManager {
    override fun authenticate(authentication: Authentication?): Mono<Authentication> {
        // A null authentication matches neither branch and falls through to the empty result.
        return when (authentication) {
            is AxonServerApplicationAuthenticationToken -> authenticateApplication(authentication)
            is UsernamePasswordAuthenticationToken -> authenticateUser(authentication)
            else -> Mono.empty()
        }
    }

    private fun authenticateUser(authentication: UsernamePasswordAuthenticationToken): Mono<Authentication> {
        // Principal and credentials are cast to String, so a token holding other types throws
        // ClassCastException before the service is called.
        return axonServerUserService.validateUser(authentication.principal as String, authentication.credentials as String)
            .map { it as Authentication }
            .defaultIfEmpty(authentication)
    }

    private fun authenticateApplication(authentication: AxonServerApplicationAuthenticationToken): Mono<Authentication> {
        return axonServerTokenService.validateToken(authentication.credentials as String)
            .map { it as Authentication }
            .defaultIfEmpty(authentication)

    }
}
