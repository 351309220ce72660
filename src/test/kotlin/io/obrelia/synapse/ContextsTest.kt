/*
 * Checks context handling: the stream of context updates names a context once a command has been
 * sent in it, and deleting that context in the in-memory server disables its handlers, which
 * connect again once they are enabled.
 */
package io.obrelia.synapse

import io.obrelia.axonserver.connector.impl.InMemoryAxonServer
import io.obrelia.synapse.transport.rest.ContextUpdateJson
import java.time.Duration
import java.util.UUID
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.http.MediaType
import org.springframework.test.web.reactive.server.WebTestClient

class ContextsTest : SynapseTest() {

    @Test
    fun `the contexts stream shows a context that the program has used, and a deleted context disables its handlers and drops their connections`() {
        // A random context name, so it cannot already be known from other tests.
        val context = "orders-" + UUID.randomUUID().toString().take(8)
        val id = register("commands", """{"names":["Ship"],"endpoint":"${handler.url("/ship")}","clientId":"ship-$context"}""", context)
        eventually { postText("/v1/contexts/$context/commands/Ship", "x").expectStatus().isOk }

        // The contexts endpoint is read as a server-sent event stream of ContextUpdateJson items.
        val contexts = client.get().uri("/v1/contexts").accept(MediaType.TEXT_EVENT_STREAM).exchange()
            .returnResult(ContextUpdateJson::class.java).responseBody
        // takeUntil keeps the element that matches, so the last one seen is the update for the new
        // context; the wait is bounded to ten seconds.
        val seen = contexts.takeUntil { it.context == context }.collectList().block(Duration.ofSeconds(10))!!
        assertThat(seen.last().isAdd).isTrue
        // The stream includes "default" and no context whose name starts with an underscore.
        assertThat(seen.map { it.context }).contains("default").noneMatch { it.startsWith("_") }

        InMemoryAxonServer.deleteContext(context)
        eventually {
            // Retried until the handler shows as disabled with "Context was deleted" as its last
            // error.
            client.get().uri("/v1/contexts/$context/handlers/commands/$id").exchange().expectBody()
                .jsonPath("$.enabled").isEqualTo(false).jsonPath("$.lastError").isEqualTo("Context was deleted")
        }
        // Enabled again, the handler connects anew, and the server knows it once more.
        client.put().uri("/v1/contexts/$context/handlers/commands/$id/enabled?enabled=true").exchange().expectStatus().isOk
        eventually {
            // Asks the server's HTTP API on port 8024 for its clients; the handler's client id
            // must be listed again.
            WebTestClient.bindToServer().baseUrl("http://localhost:8024").build().get().uri("/v1/components/clients").exchange()
                .expectBody().jsonPath("$[?(@.name == 'ship-$context')]").exists()
        }
    }
}
