/*
 * Decides whether a request carries the API key header at all, so token handling applies only to
 * such requests. The header values themselves are not checked.
 */
package io.obrelia.synapse.security

import io.obrelia.synapse.config.WebSecurityConfig.Companion.API_KEY_HEADER_NAME
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatcher
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatcher.MatchResult
import org.springframework.web.server.ServerWebExchange
import reactor.core.publisher.Mono

class TokenAuthenticationMatcher : ServerWebExchangeMatcher {
    override fun matches(exchange: ServerWebExchange?): Mono<MatchResult> {
        val hdrs = exchange?.request?.headers?.get(API_KEY_HEADER_NAME)

        // A null exchange, an absent header and a header with no values all count as no match.
        if(hdrs.isNullOrEmpty())
            return MatchResult.notMatch()
        else
            return MatchResult.match()
    }
}
