/*
 * Validates an application token against the server's admin channel and turns the returned
 * application roles into granted authorities on an authentication token. Once the server answers
 * unimplemented, a shared flag sends every later call straight to the fallback provider. Any other
 * failure is logged and yields an empty result instead of an error.
 */
package io.obrelia.synapse.security

import io.obrelia.synapse.AxonServerConnectionManager
import io.obrelia.synapse.utils.isUnimplemented
import io.grpc.Status
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service
import reactor.core.publisher.Mono
import java.util.concurrent.atomic.AtomicBoolean

@Service
class AxonServerTokenService(val connectionManager: AxonServerConnectionManager,
    private val fallbackAuthenticationProvider: FallbackAuthenticationProvider) {

    private val logger: Logger = LoggerFactory.getLogger(AxonServerTokenService::class.java)

    /**
     * Shared by all callers of this service instance; it starts false and the shown code only ever
     * sets it to true.
     */
    private val useFallback = AtomicBoolean()

    fun validateToken(token: String): Mono<AxonServerApplicationAuthenticationToken> {
        logger.debug("Looking up token {}", maskToken(token))
        if (useFallback.get()) {
            return fallbackAuthenticationProvider.authenticateToken(token)
                .onErrorResume { Mono.empty() }
        }
        return Mono.fromFuture(connectionManager.adminChannel().authenticateToken(token))
            .map { roles ->
                val authorities = roles.applicationRoleList.map { AxonServerGrantedAuthority(it) }
                AxonServerApplicationAuthenticationToken(token, authorities.toMutableList())
            }
            .doOnError { logger.warn("Error validating token", it) }
            // once the server reports the call as unimplemented, switch to the fallback provider for good
            .onErrorResume(::unsupportedOperation) {
                useFallback.set(true)
                fallbackAuthenticationProvider.authenticateToken(token)
            }
            .onErrorResume { Mono.empty() }
    }

    /**
     * Status.fromThrowable searches the cause chain for a gRPC status and otherwise reports
     * UNKNOWN, so errors that are not from gRPC never trigger the switch.
     */
    fun unsupportedOperation(throwable: Throwable): Boolean {
        val status = Status.fromThrowable(throwable)
        return status.isUnimplemented()
    }
}
