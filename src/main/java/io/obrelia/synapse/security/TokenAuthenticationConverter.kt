/*
 * Builds an AxonServerApplicationAuthenticationToken from the API key header of an incoming
 * request. A null exchange or a missing header gives an empty Mono.
 */
package io.obrelia.synapse.security

import io.obrelia.synapse.config.WebSecurityConfig.Companion.API_KEY_HEADER_NAME
import org.springframework.security.core.Authentication
import org.springframework.security.web.server.authentication.ServerAuthenticationConverter
import org.springframework.stereotype.Component
import org.springframework.web.server.ServerWebExchange
import reactor.core.publisher.Mono

@Component
class TokenAuthenticationConverter : ServerAuthenticationConverter {
    override fun convert(exchange: ServerWebExchange?): Mono<Authentication> =
        Mono.justOrEmpty(exchange)
            .mapNotNull { it?.request?.headers?.get(API_KEY_HEADER_NAME)?.first { hdr -> hdr.isNotEmpty() } }
            .mapNotNull { it?.let { tkn -> AxonServerApplicationAuthenticationToken(tkn) } }
}
