/*
 * Decides per request whether the caller may act on a context, by matching the caller's authority
 * strings against a set built from the request's context path variable and HTTP method. A missing
 * authentication publisher or an unauthenticated caller is denied. GET also accepts
 * view-configuration and use-context authorities.
 */
package io.obrelia.synapse.config

import org.springframework.http.HttpMethod
import org.springframework.security.authorization.AuthorizationDecision
import org.springframework.security.authorization.ReactiveAuthorizationManager
import org.springframework.security.core.Authentication
import org.springframework.security.web.server.authorization.AuthorizationContext
import reactor.core.publisher.Mono

class ContextAuthorizationManager : ReactiveAuthorizationManager<AuthorizationContext> {
    override fun check(authentication: Mono<Authentication>?, context: AuthorizationContext?): Mono<AuthorizationDecision> {
        return authentication?.map({ auth ->
                if (!auth.isAuthenticated) {
                    return@map AuthorizationDecision(false)
                }
                // Without a "context" variable, ctx becomes "*", so "ADMIN@*" is built twice and
                // the Set keeps it once.
                val ctx = context?.variables?.getOrDefault("context","*")  ?: "*"
                // A request with no method is treated as GET, so the read-level authorities are
                // enough.
                val method = context?.exchange?.request?.method ?: HttpMethod.GET


                // GET requests also accept read-level authorities; other methods need admin rights
                val validAuthorities: Set<String> = if (method == HttpMethod.GET) {
                        setOf(
                            "ADMIN@_admin",
                            "ADMIN@${ctx}",
                            "CONTEXT_ADMIN@${ctx}",
                            "ADMIN@*",
                            "CONTEXT_ADMIN@*",
                            "ADMIN",
                            "VIEW_CONFIGURATION@_admin",
                            "VIEW_CONFIGURATION@*",
                            "USE_CONTEXT@${ctx}",
                            "USE_CONTEXT@*"
                        )
                    } else {
                        setOf(
                            "ADMIN@_admin",
                            "ADMIN@${ctx}",
                            "CONTEXT_ADMIN@${ctx}",
                            "ADMIN@*",
                            "CONTEXT_ADMIN@*",
                            "ADMIN"
                        )
                    }
                // Each match is an exact, case-sensitive string comparison. For example, with ctx
                // "orders", the authority "USE_CONTEXT@orders" passes a GET but fails a POST.
                AuthorizationDecision(auth.authorities.any { validAuthorities.contains(it.authority)})
            }
        ) ?: Mono.just(AuthorizationDecision(false))
    }
}
