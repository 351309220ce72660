/*
 * Authenticates a caller against the configured HTTP endpoints and accepts the first endpoint that
 * answers successfully. Both public entry points fan out over synapseProperties.httpEndpoints and
 * call GET {endpoint}/v1/public/user, sending either the raw token header or a Basic header. They
 * turn the returned roles into granted authorities. A failure at one endpoint becomes an empty
 * result, so an error surfaces only when no endpoint produces one.
 */
package io.obrelia.synapse.security

import io.obrelia.synapse.config.SynapseProperties

import java.util.Base64

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.stereotype.Component
import org.springframework.web.reactive.function.client.WebClient

import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

@Component
class FallbackAuthenticationProvider(
    private val webClient: WebClient,
    private val synapseProperties: SynapseProperties,
) {
    fun authenticateToken(token: String): Mono<AxonServerApplicationAuthenticationToken> {
        // flatMap subscribes to every endpoint call at once, so next() takes whichever success
        // arrives first, not the first endpoint in list order, and cancels the rest; an empty list
        // or all-empty results reach switchIfEmpty. E.g. endpoints [a, b] where a answers 401 and
        // b answers 200 yields b's token.
        return Flux.fromIterable(synapseProperties.httpEndpoints)
            .flatMap { endpoint ->
                authenticateTokenAt(token, endpoint)
            }
            .next()
            .switchIfEmpty(Mono.error(RuntimeException("Failed on all endpoints")))
    }

    private fun authenticateTokenAt(
        token: String,
        endpoint: String
    ): Mono<AxonServerApplicationAuthenticationToken> =
        webClient
            .get()
            .uri("$endpoint/v1/public/user")
            .header("ObreLia-Access-Token", token)
            .exchangeToMono { response ->
                if (response.statusCode().is2xxSuccessful) {
                    // The body has to be read inside exchangeToMono because the response is
                    // released when the callback's Mono completes; a 2xx with no body emits
                    // nothing, so this endpoint contributes no result.
                    response.bodyToMono(UserResponse::class.java)
                } else {
                    print(response.statusCode())
                    // Throwing inside the callback turns this Mono into an error, which
                    // onErrorResume below converts to empty.
                    throw RuntimeException(response.statusCode().toString())
                }
            }
            .map { authentication(token, it) }
            // A failing endpoint yields nothing, so other endpoints can still succeed
            .onErrorResume { Mono.empty() }

    /**
     * Same first-success lookup as authenticateToken; a failing endpoint yields nothing here too.
     */
    fun authenticateUser(username: String, password: String): Mono<UsernamePasswordAuthenticationToken> {
        return Flux.fromIterable(synapseProperties.httpEndpoints)
            .flatMap { endpoint ->
                authenticateUserAt(username, password, endpoint)
            }
            .next()
            .switchIfEmpty(Mono.error(RuntimeException("Failed on all endpoints")))
    }

    private fun authenticateUserAt(
        username: String,
        password: String,
        endpoint: String
    ): Mono<UsernamePasswordAuthenticationToken> {
        return webClient
            .get()
            .uri("$endpoint/v1/public/user")
            .header("Authorization", basicAuthentication(username, password))
            .exchangeToMono { response ->
                if (response.statusCode().is2xxSuccessful) {
                    response.bodyToMono(UserResponse::class.java)
                } else {
                    print(response.statusCode())
                    throw RuntimeException(response.statusCode().toString())
                }
            }.map { userAuthentication(username, it) }
            .onErrorResume { Mono.empty() }
    }

    /**
     * The three-argument constructor marks the token authenticated; credentials are null, and each
     * role becomes an authority verbatim, e.g. roles ["ADMIN"] give authority "ADMIN".
     */
    fun userAuthentication(username: String, userResponse: UserResponse): UsernamePasswordAuthenticationToken =
        UsernamePasswordAuthenticationToken(
            username,
            null,
            userResponse.roles.map { SimpleGrantedAuthority(it) }.toMutableList())

    fun authentication(token: String, userResponse: UserResponse): AxonServerApplicationAuthenticationToken =
        AxonServerApplicationAuthenticationToken(
            token,
            userResponse.roles.map { SimpleGrantedAuthority(it) }.toMutableList())

    fun basicAuthentication(username: String, password: String): String {
        val encoder = Base64.getEncoder()
        // Joins the two values with a colon and encodes them as UTF-8 and then Base64, e.g. "a"
        // and "b" give "Basic YTpi".
        return "Basic " + encoder.encode("$username:$password".toByteArray()).toString(Charsets.UTF_8)
    }
}
