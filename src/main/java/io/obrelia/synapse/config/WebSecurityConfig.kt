/*
 * Builds the WebFlux security filter chain and picks one of two chains by the synapse.auth.enabled
 * property. With auth on, handler paths and POST context paths are checked by
 * ContextAuthorizationManager, and every other exchange needs an authenticated user. Users can
 * sign in through form login at POST /login, or through a token filter that runs before HTTP basic
 * and uses the Axon Server authentication manager. With auth off or unset, every exchange is
 * permitted. Both chains disable CORS and CSRF.
 */
package io.obrelia.synapse.config

import io.obrelia.synapse.security.AxonServerAuthenticationManager
import io.obrelia.synapse.security.TokenAuthenticationConverter
import io.obrelia.synapse.security.TokenAuthenticationMatcher
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.http.HttpMethod
import org.springframework.security.config.annotation.web.reactive.EnableWebFluxSecurity
import org.springframework.security.config.web.server.SecurityWebFiltersOrder
import org.springframework.security.config.web.server.ServerHttpSecurity
import org.springframework.security.web.server.DelegatingServerAuthenticationEntryPoint
import org.springframework.security.web.server.SecurityWebFilterChain
import org.springframework.security.web.server.ServerAuthenticationEntryPoint
import org.springframework.security.web.server.authentication.AuthenticationWebFilter
import org.springframework.security.web.server.authentication.RedirectServerAuthenticationEntryPoint
import org.springframework.security.web.server.authentication.RedirectServerAuthenticationFailureHandler
import org.springframework.security.web.server.ui.LoginPageGeneratingWebFilter
import org.springframework.security.web.server.ui.LogoutPageGeneratingWebFilter
import org.springframework.security.web.server.util.matcher.NegatedServerWebExchangeMatcher
import org.springframework.security.web.server.util.matcher.PathPatternParserServerWebExchangeMatcher
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatchers

@Configuration
@EnableWebFluxSecurity
class WebSecurityConfig {

    companion object {

        const val API_KEY_HEADER_NAME: String = "X-API-KEY"
    }

    /**
     * Spring creates this bean when synapse.auth.enabled is present and not "false"; the bean
     * below covers "false" and missing, so exactly one chain is built.
     */
    @Bean
    @ConditionalOnProperty("synapse.auth.enabled")
    fun springSecurityFilterChain(http: ServerHttpSecurity,
                                  tokenAuthenticationWebFilter: AuthenticationWebFilter
                                  ): SecurityWebFilterChain {
        // One manager instance serves both path groups below, which both carry the {context} or
        // {request} variables.
        val authorizationManager = ContextAuthorizationManager()
        http
            .authorizeExchange { exchange ->
                exchange.pathMatchers("/v1/contexts/{context}/handlers/{request}",
                        "/v1/contexts/{context}/handlers/{request}/**",
                        "/v1/handlers/{request}")
                    .access(authorizationManager)
                    .pathMatchers(HttpMethod.POST, "/v1/contexts/{context}/{request}", "/v1/contexts/{context}/{request}/**")
                    .access(authorizationManager)
                    .anyExchange().authenticated()
            }
            .formLogin()
            .authenticationEntryPoint(customAuthenticationEntryPoint())
            .requiresAuthenticationMatcher(
                ServerWebExchangeMatchers
                    .pathMatchers(HttpMethod.POST, "/login"))
            .authenticationFailureHandler(RedirectServerAuthenticationFailureHandler("/login/?error"))
            .and()
            .cors()
            .disable()
            .csrf()
            .disable()

        // The login and logout pages are added by hand so the chain can serve them alongside the
        // custom entry point.
        createDefaultLoginPage(http)

        // The token filter sits before HTTP basic, so requests that carry a token are
        // authenticated before the later filters run.
        http.addFilterBefore(tokenAuthenticationWebFilter, SecurityWebFiltersOrder.HTTP_BASIC)
        return http.build()
    }

    /**
     * This filter is defined whatever the auth property is, but only the enabled chain adds it.
     */
    @Bean
    fun tokenAuthenticationWebFilter(axonServerAuthenticationManager: AxonServerAuthenticationManager,
                                     tokenAuthenticationConverter: TokenAuthenticationConverter): AuthenticationWebFilter {
        val filter = AuthenticationWebFilter(axonServerAuthenticationManager)
        // The filter only tries requests that TokenAuthenticationMatcher accepts; other requests
        // pass through untouched.
        filter.setRequiresAuthenticationMatcher(TokenAuthenticationMatcher())
        filter.setServerAuthenticationConverter(tokenAuthenticationConverter)
        return filter
    }

    private fun customAuthenticationEntryPoint(): ServerAuthenticationEntryPoint {

        return DelegatingServerAuthenticationEntryPoint(
            DelegatingServerAuthenticationEntryPoint.DelegateEntry(
                NegatedServerWebExchangeMatcher(PathPatternParserServerWebExchangeMatcher("/v1/**")),
                RedirectServerAuthenticationEntryPoint("/login")
            ))
    }

    @Suppress("DEPRECATION")
    private fun createDefaultLoginPage(http: ServerHttpSecurity) {
        val loginPage = LoginPageGeneratingWebFilter()
        // Form login is switched on so the generated page shows the username and password form
        // that posts to /login.
        loginPage.setFormLoginEnabled(true)
        http.addFilterAt(loginPage, SecurityWebFiltersOrder.LOGIN_PAGE_GENERATING)
        http.addFilterAt(LogoutPageGeneratingWebFilter(), SecurityWebFiltersOrder.LOGOUT_PAGE_GENERATING)
    }

    @Bean
    @ConditionalOnProperty(name = ["synapse.auth.enabled"], havingValue = "false", matchIfMissing = true)
    fun springSecurityFilterChainWithDisabledSecurity(http: ServerHttpSecurity): SecurityWebFilterChain {
        http
            .authorizeExchange { exchange ->
                exchange.anyExchange().permitAll()
            }
            .cors()
            .disable()
            .csrf()
            .disable()

        return http.build()
    }
}
