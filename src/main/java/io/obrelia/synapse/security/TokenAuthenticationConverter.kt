package io.obrelia.synapse.security

import org.springframework.security.core.Authentication
import org.springframework.security.web.server.authentication.ServerAuthenticationConverter
import org.springframework.stereotype.Component
import org.springframework.web.server.ServerWebExchange
import reactor.core.publisher.Mono

/**
 * Reads the API key from the X-API-KEY request header and wraps it as an authentication token.
 */
@Component
class TokenAuthenticationConverter : ServerAuthenticationConverter {
    override fun convert(exchange: ServerWebExchange?): Mono<Authentication> =
        Mono.justOrEmpty(exchange)
            .mapNotNull { it?.request?.headers?.get("X-API-KEY")?.first { hdr -> hdr.isNotEmpty() } }
            .mapNotNull { it?.let { tkn -> AxonServerApplicationAuthenticationToken(tkn) } }
}
