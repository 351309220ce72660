/*
 * Tests authentication and context authorization. SecurityTest uses tokens that the server is
 * given through a system property. FallbackSecurityTest clears that property, so Synapse asks the
 * HTTP endpoints in synapse.http-endpoints about tokens and logins.
 * ContextAuthorizationManagerTest checks the role rules directly, without an application. Roles
 * have the form ROLE@context, where "*" stands for every context.
 */
package io.obrelia.synapse

import io.obrelia.synapse.config.ContextAuthorizationManager
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.http.HttpMethod
import org.springframework.http.MediaType
import org.springframework.mock.http.server.reactive.MockServerHttpRequest
import org.springframework.mock.web.server.MockServerWebExchange
import org.springframework.security.authentication.TestingAuthenticationToken
import org.springframework.security.core.Authentication
import org.springframework.security.web.server.authorization.AuthorizationContext
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import org.springframework.test.context.TestPropertySource
import reactor.core.publisher.Mono

/** The server knows the tokens that the stand-in's setting names. */
@TestPropertySource(properties = ["synapse.auth.enabled=true"])
class SecurityTest : SynapseTest() {
    init {
        // Tokens are given as token=ROLE@context pairs separated by semicolons. This is a JVM-wide
        // system property, so it stays set for later classes until FallbackSecurityTest clears it.
        System.setProperty("inmemory.server.tokens", "admin-token=ADMIN@*;other-user=USE_CONTEXT@other")
    }

    /**
     * Sends X-API-KEY only when a token is given, so null tests a request with no credentials.
     */
    private fun get(uri: String, token: String?) =
        client.get().uri(uri).headers { headers -> token?.let { headers["X-API-KEY"] = it } }.exchange()

    /**
     * A missing token gives 401 and an unknown token gives 403. A role for "*" reads everywhere,
     * while USE_CONTEXT@other reads only the "other" context.
     */
    @Test
    fun `requests need a token the server knows, with a role for the context`() {
        get("/v1/handlers/commands", null).expectStatus().isUnauthorized
        get("/v1/handlers/commands", "unknown").expectStatus().isForbidden
        get("/v1/handlers/commands", "admin-token").expectStatus().isOk
        get("/v1/contexts/other/handlers/commands", "other-user").expectStatus().isOk
        get("/v1/contexts/default/handlers/commands", "other-user").expectStatus().isForbidden
        // Even in its own context, USE_CONTEXT is not enough to register a handler, because
        // writing needs an admin role.
        client.post().uri("/v1/contexts/other/handlers/commands").header("X-API-KEY", "other-user")
            .header("Content-Type", "application/json").bodyValue("""{"names":["A"],"endpoint":"${handler.url("/a")}"}""")
            .exchange().expectStatus().isForbidden
    }
}

/** The server cannot check tokens, so Synapse asks the HTTP endpoints that the settings name; the first knows nobody. */
@TestPropertySource(properties = ["synapse.auth.enabled=true"])
class FallbackSecurityTest : SynapseTest() {
    init {
        // Clears the token list that SecurityTest set, so the server cannot check tokens and
        // Synapse falls back to the HTTP endpoints.
        System.clearProperty("inmemory.server.tokens")
        // Answers with roles for the access token "known" or for this exact Basic Authorization
        // header, and with 401 for anything else.
        users.answer("/v1/public/user") {
            if (it.headers["ObreLia-Access-Token"] == "known") 200 to """{"roles":["USE_CONTEXT@default"],"user":"app"}"""
            else if (it.headers["Authorization"] == "Basic YXBwOnNlY3JldA==") {
                // Answers after the other endpoint has refused the user.
                Thread.sleep(500)
                200 to """{"roles":["USE_CONTEXT@default"],"user":"app"}"""
            } else 401 to ""
        }
        // The first endpoint in the settings refuses everyone.
        strangers.answer("/v1/public/user") { 401 to "" }
    }

    @Test
    fun `tokens and users are checked at the fallback endpoints when the server cannot check them, one endpoint refusing them aside`() {
        // "known" holds only USE_CONTEXT@default, so it may read "default" but not "other".
        // "stranger" is refused by both endpoints.
        client.get().uri("/v1/contexts/default/handlers/commands").header("X-API-KEY", "known").exchange().expectStatus().isOk
        client.get().uri("/v1/contexts/other/handlers/commands").header("X-API-KEY", "known").exchange().expectStatus().isForbidden
        client.get().uri("/v1/contexts/default/handlers/commands").header("X-API-KEY", "stranger").exchange().expectStatus().isForbidden
        // The first request that users recorded is the one for the "known" token, and it carried
        // the token in ObreLia-Access-Token.
        assertThat(users.next("/v1/public/user").headers["ObreLia-Access-Token"]).isEqualTo("known")

        // A form login checked at the fallback endpoint yields a SESSION cookie.
        val session = client.post().uri("/login").contentType(MediaType.APPLICATION_FORM_URLENCODED)
            .bodyValue("username=app&password=secret").exchange()
            .returnResult(String::class.java).responseCookies.getFirst("SESSION")!!.value
        // The session cookie alone authorizes later requests, with no API key.
        client.get().uri("/v1/contexts/default/handlers/commands").cookie("SESSION", session).exchange().expectStatus().isOk
    }

    /**
     * The handlers live in the companion object, so they are running when the static
     * DynamicPropertySource method reads their URLs.
     */
    companion object {
        val users = TestHandler()
        val strangers = TestHandler()

        /**
         * url("") gives each handler's base URL. strangers is listed before users, so the refusing
         * endpoint comes first.
         */
        @JvmStatic
        @DynamicPropertySource
        fun endpoints(registry: DynamicPropertyRegistry) = registry.add("synapse.http-endpoints") { strangers.url("") + "," + users.url("") }
    }
}

class ContextAuthorizationManagerTest {
    /**
     * Builds an exchange for the method. Only when a context is given is there a "context" path
     * variable. The result is blocked on, giving one decision for the given authorities.
     */
    private fun granted(method: HttpMethod, context: String?, vararg authorities: String): Boolean {
        val exchange = MockServerWebExchange.from(MockServerHttpRequest.method(method, "/any"))
        val variables = context?.let { mapOf("context" to it) } ?: emptyMap()
        val authentication: Authentication = TestingAuthenticationToken("user", null, *authorities)
        return ContextAuthorizationManager().check(Mono.just(authentication), AuthorizationContext(exchange, variables))
            .block()!!.isGranted
    }

    @Test
    fun `reading needs a role in the context or everywhere, writing an admin role`() {
        // USE_CONTEXT, CONTEXT_ADMIN and VIEW_CONFIGURATION@* all allow reading "orders"; a role
        // for "billing" does not.
        assertThat(granted(HttpMethod.GET, "orders", "USE_CONTEXT@orders")).isTrue
        assertThat(granted(HttpMethod.GET, "orders", "VIEW_CONFIGURATION@*")).isTrue
        assertThat(granted(HttpMethod.GET, "orders", "CONTEXT_ADMIN@orders")).isTrue
        assertThat(granted(HttpMethod.GET, "orders", "USE_CONTEXT@billing")).isFalse
        // POST and DELETE need CONTEXT_ADMIN for the context in the path. USE_CONTEXT@orders and
        // CONTEXT_ADMIN@billing are refused for "orders".
        assertThat(granted(HttpMethod.POST, "orders", "USE_CONTEXT@orders")).isFalse
        assertThat(granted(HttpMethod.POST, "orders", "CONTEXT_ADMIN@orders")).isTrue
        assertThat(granted(HttpMethod.DELETE, "orders", "CONTEXT_ADMIN@billing")).isFalse
    }

    @Test
    fun `without a context in the path only roles for every context count`() {
        // With no context variable, only roles for "*" or the plain ADMIN authority grant access.
        assertThat(granted(HttpMethod.GET, null, "USE_CONTEXT@*")).isTrue
        assertThat(granted(HttpMethod.GET, null, "USE_CONTEXT@orders")).isFalse
        assertThat(granted(HttpMethod.PUT, null, "ADMIN")).isTrue
    }
}
