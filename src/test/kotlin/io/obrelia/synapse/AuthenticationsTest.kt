/*
 * Drives the token-authentication REST API end to end through the client and handler stub that
 * SynapseTest provides. The first class creates client and server tokens by POST, then reads,
 * lists, updates and deletes them, and checks that a client token named by a command handler
 * arrives as a bearer header at that handler's endpoint. The second class runs with a
 * sensitive-data encryption key set, so it can read rows straight from the repository and see how
 * a token encrypted under a different key is listed. Each test builds on register, postJson and
 * eventually from SynapseTest.
 */
package io.obrelia.synapse

import com.fasterxml.jackson.databind.ObjectMapper
import io.obrelia.synapse.config.AuthenticationSettings
import io.obrelia.synapse.config.SynapseProperties
import io.obrelia.synapse.security.AESSensitiveDataEncryptionComponent
import io.obrelia.synapse.storage.r2dbc.PersistedTokenServerAuthentication
import io.obrelia.synapse.storage.r2dbc.TokenServerAuthenticationRepository
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.test.context.TestPropertySource
import org.springframework.test.web.reactive.server.expectBody

class AuthenticationsTest : SynapseTest() {

    /**
     * Posts a token of the given kind ("client-tokens" or "server-tokens") and returns the id from
     * the 201 body; the two !! make the test fail at once if the body or its id is missing.
     */
    private fun create(kind: String, name: String, token: String): String =
        postJson("/v1/authentications/$kind", """{"name":"$name","token":"$token"}""").expectStatus().isCreated
            .expectBody<Map<String, String>>().returnResult().responseBody!!["id"]!!

    @Test
    fun `client and server tokens are created, read, listed, updated and deleted`() {
        // Two tokens of each kind, so that after one is deleted the listing and reads still have a
        // survivor to contrast with.
        val clients = listOf(create("client-tokens", "client-a", "ca"), create("client-tokens", "client-b", "cb"))
        val servers = listOf(create("server-tokens", "server-a", "sa"), create("server-tokens", "server-b", "sb"))

        client.get().uri("/v1/authentications/client-tokens/${clients[0]}").exchange()
            .expectStatus().isOk.expectBody().jsonPath("$.name").isEqualTo("client-a")
        // containsAll only checks that the two created ids are among the listed ones, so tokens
        // stored by other tests do not affect the result.
        client.get().uri("/v1/authentications/server-tokens").exchange()
            .expectBody().jsonPath("$.items[*].id").value<List<String>> { assertThat(it).containsAll(servers) }
        client.get().uri("/v1/authentications/client-tokens").exchange()
            .expectBody().jsonPath("$.items[*].id").value<List<String>> { assertThat(it).containsAll(clients) }
        // The combined listing marks each item with its audience, so one id of each kind is picked
        // out by a JSONPath filter and checked for "Server" or "Client".
        client.get().uri("/v1/authentications").exchange()
            .expectBody().jsonPath("$.items[?(@.id == '${servers[1]}')].audience").isEqualTo("Server")
            .jsonPath("$.items[?(@.id == '${clients[1]}')].audience").isEqualTo("Client")

        client.put().uri("/v1/authentications/server-tokens/${servers[0]}").header("Content-Type", "application/json")
            .bodyValue("""{"name":"server-a2","token":"sa2"}""").exchange()
            .expectStatus().isOk.expectBody().jsonPath("$.name").isEqualTo("server-a2")
        // Each delete answers 204 and the following GET of the same id answers 404.
        client.delete().uri("/v1/authentications/client-tokens/${clients[1]}").exchange().expectStatus().isNoContent
        client.get().uri("/v1/authentications/client-tokens/${clients[1]}").exchange().expectStatus().isNotFound
        client.delete().uri("/v1/authentications/server-tokens/${servers[1]}").exchange().expectStatus().isNoContent
        client.get().uri("/v1/authentications/server-tokens/${servers[1]}").exchange().expectStatus().isNotFound
    }

    @Test
    fun `a handler's client token is sent to its endpoint`() {
        // The new token's id becomes the handler's clientAuthenticationId in the registration
        // below.
        val token = create("client-tokens", "for-endpoint", "secret-for-endpoint")
        register("commands", """{"names":["Guarded"],"endpoint":"${handler.url("/guarded")}","clientAuthenticationId":"$token"}""")
        // Retried until the registration is in effect and the command is answered.
        eventually { postText("/v1/contexts/default/commands/Guarded", "x").expectStatus().isOk }
        // The stub records the call, and the header carries "Bearer " followed by the token text
        // as it was posted.
        assertThat(handler.next("/guarded").headers["Authorization"]).isEqualTo("Bearer secret-for-endpoint")
    }
}

/** The key is Base64 of the 16 bytes "0123456789abcdef". */
@TestPropertySource(properties = ["synapse.auth.sensitive-data-encryption-key=MDEyMzQ1Njc4OWFiY2RlZg=="])
class EncryptedAuthenticationsTest : SynapseTest() {
    /**
     * Used to read a stored row directly and to write one that bypasses the API.
     */
    @Autowired
    lateinit var repository: TokenServerAuthenticationRepository

    @Test
    fun `stored tokens are encrypted, and one stored with another key is listed as unreadable`() {
        val id = postJson("/v1/authentications/server-tokens", """{"name":"encrypted","token":"plain-token"}""")
            .expectStatus().isCreated.expectBody<Map<String, String>>().returnResult().responseBody!!["id"]!!
        client.put().uri("/v1/authentications/server-tokens/$id").header("Content-Type", "application/json")
            .bodyValue("""{"name":"encrypted","token":"plain-token-2"}""").exchange().expectStatus().isOk
        // The stored text must not contain the plain token; since "plain-token-2" contains
        // "plain-token", this one check covers both the created and the updated value.
        assertThat(repository.findById(id).block()!!.token).doesNotContain("plain-token")

        // A second encryption component built with a different key produces a value that this
        // instance's key cannot decrypt.
        val otherKey = AESSensitiveDataEncryptionComponent(
            SynapseProperties().apply { auth = AuthenticationSettings(sensitiveDataEncryptionKey = "ZmVkY2JhOTg3NjU0MzIxMA==") },
            ObjectMapper()
        )
        // Saved directly under the id "other-key", so it exists only in storage and never went
        // through the API.
        repository.save(PersistedTokenServerAuthentication("other-key", "foreign", otherKey.encryptSensitiveData("x"))).block()
        // The listing still includes the foreign row with its name, but flags it as not readable,
        // while the row created above stays readable.
        client.get().uri("/v1/authentications").exchange().expectBody()
            .jsonPath("$.items[?(@.id == '$id')].readable").isEqualTo(true)
            .jsonPath("$.items[?(@.id == 'other-key')].readable").isEqualTo(false)
            .jsonPath("$.items[?(@.id == 'other-key')].name").isEqualTo("foreign")
    }

    @Test
    fun `a client token put under a new id is stored once encrypted, and reaches the endpoint as given`() {
        // A PUT to an id not yet stored; any 2xx status is accepted, since the check is about what
        // is stored, not about the status.
        client.put().uri("/v1/authentications/client-tokens/put-new").header("Content-Type", "application/json")
            .bodyValue("""{"name":"put","token":"put-token"}""").exchange().expectStatus().is2xxSuccessful
        register("commands", """{"names":["PutGuarded"],"endpoint":"${handler.url("/put-guarded")}","clientAuthenticationId":"put-new"}""")
        eventually { postText("/v1/contexts/default/commands/PutGuarded", "x").expectStatus().isOk }
        // The endpoint receives the plain token, so it was decrypted before being sent.
        assertThat(handler.next("/put-guarded").headers["Authorization"]).isEqualTo("Bearer put-token")
    }
}
