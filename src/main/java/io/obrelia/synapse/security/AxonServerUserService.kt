/*
 * Checks a username and password against the server's admin channel and maps the returned user
 * roles to granted authorities on a Spring Security token. It switches permanently to the fallback
 * provider after an unimplemented answer and turns any other failure into an empty result.
 */
package io.obrelia.synapse.security

import io.obrelia.synapse.AxonServerConnectionManager
import io.obrelia.synapse.utils.isUnimplemented
import io.grpc.Status
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.stereotype.Service
import reactor.core.publisher.Mono
import java.util.concurrent.atomic.AtomicBoolean

@Service
class AxonServerUserService(private val connectionManager: AxonServerConnectionManager,
    private val fallbackAuthenticationProvider: FallbackAuthenticationProvider) {

    private val logger: Logger = LoggerFactory.getLogger(AxonServerTokenService::class.java)

    private val useFallback = AtomicBoolean()

    fun validateUser(username: String, password: String): Mono<UsernamePasswordAuthenticationToken> {

        if (useFallback.get()) {
            return fallbackAuthenticationProvider.authenticateUser(username, password)
                .onErrorResume { Mono.empty() }
        }
        return Mono.fromFuture(connectionManager.adminChannel().authenticateUser(username, password))
            .map { roles ->
                val authorities = roles.userRolesList.map { AxonServerGrantedAuthority(it) }
                // The three-argument constructor marks the token as authenticated, and the
                // credentials slot is null, so the password is not kept on it.
                UsernamePasswordAuthenticationToken(username, null, authorities.toMutableList())
            }
            .doOnError { logger.warn("Error validating user", it) }
            // once the server reports the call as unimplemented, switch to the fallback provider for good
            .onErrorResume(::unsupportedOperation) {
                useFallback.set(true)
                fallbackAuthenticationProvider.authenticateUser(username, password)
            }
            .onErrorResume { Mono.empty() }
    }

    fun unsupportedOperation(throwable: Throwable): Boolean {
        val status = Status.fromThrowable(throwable)
        return status.isUnimplemented()
    }

}
