/*
 * Tests the query side of Synapse through its HTTP API. The tests share one running application
 * from SynapseTest, and TestHandler plays the application that Synapse calls. Each test registers
 * query handlers from the JSON that queryHandler builds. It then retries with eventually until the
 * subscription is live, because registrations take effect asynchronously. Finally it posts queries
 * and checks what reached the handler through handler.next or handler.count. The cases cover raw
 * and message endpoint types, several responders, missing, disabled and failing handlers, and
 * listing and unregistering.
 */
package io.obrelia.synapse

import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test

class QueriesTest : SynapseTest() {

    /**
     * Builds the registration JSON. The names argument goes into the array as it is, so callers
     * pass quoted JSON strings such as "\"FindOrder\"". The clientId comes from the path, so
     * "/find-order" gives "q-/find-order".
     */
    private fun queryHandler(names: String, path: String, type: String = "http-raw") =
        """{"names":[$names],"endpoint":"${handler.url(path)}","endpointType":"$type","clientId":"q-$path","componentName":"app"}"""

    @Test
    fun `a registered handler answers raw and JSON queries with their content type and metadata`() {
        register("queries", queryHandler("\"FindOrder\"", "/find-order"))
        // The handler's default echo answer is {"path":...,"body":"order 7"}, so $.body in
        // Synapse's response is the handler's own answer passed back.
        eventually { postText("/v1/contexts/default/queries/FindOrder", "order 7").expectStatus().isOk }
            .expectBody().jsonPath("$.body").isEqualTo("order 7")
        // next returns the oldest request recorded for the path. The headers show that the query
        // name and the raw content type are forwarded as headers.
        val call = handler.next("/find-order")
        assertThat(call.headers["ObreLia-QueryName"]).isEqualTo("FindOrder")
        assertThat(call.headers["Content-Type"]).isEqualTo("text/plain")

        // Registers with PUT under an id the caller chooses ("customers") instead of POST, and
        // still expects 201 Created.
        client.put().uri("/v1/contexts/default/handlers/queries/customers").header("Content-Type", "application/json")
            .bodyValue(queryHandler("\"FindCustomer\"", "/customers", "http-message")).exchange()
            .expectStatus().isCreated
        // Replaces the echo for this path, because an http-message endpoint answers with an id and
        // payload that Synapse unpacks into its response.
        handler.answer("/customers") { 200 to """{"id":"found","payload":{"name":"Ann"}}""" }
        eventually {
            postJson("/v1/contexts/default/queries", """{"name":"FindCustomer","payload":{"id":1},"metaData":{"user":"bob"}}""")
                .expectStatus().isOk
        }.expectBody().jsonPath("$.id").isEqualTo("found").jsonPath("$.payload.name").isEqualTo("Ann")
        // The forwarded metaData holds the request's Content-Type next to the caller's "user"
        // entry.
        assertThat(handler.next("/customers").body).contains(""""metaData":{"Content-Type":"application/json","user":"bob"}""")
    }

    @Test
    fun `a query for several responders reaches both handlers and answers`() {
        // Two handlers for the same query name on different paths, so each one's request count can
        // be told apart.
        register("queries", queryHandler("\"CountStock\"", "/stock-a"))
        register("queries", queryHandler("\"CountStock\"", "/stock-b"))
        // Asks for two responders through the ObreLia-NumberOfResponders header.
        val countStock = {
            client.post().uri("/v1/contexts/default/queries/CountStock").header("ObreLia-NumberOfResponders", "2")
                .header("Content-Type", "text/plain").bodyValue("count").exchange().expectStatus().isOk
        }
        // Retries until both handlers have been reached at least once. Earlier attempts may have
        // reached only one, so the counts are not known exactly here.
        eventually {
            countStock()
            assertThat(handler.count("/stock-a")).isPositive
            assertThat(handler.count("/stock-b")).isPositive
        }
        // Nothing polls these paths, so the queue sizes only grow. One more query should raise
        // each by exactly one, for example (3, 2) becomes (4, 3).
        val before = handler.count("/stock-a") to handler.count("/stock-b")
        countStock()
        eventually { assertThat(handler.count("/stock-a") to handler.count("/stock-b")).isEqualTo(before.first + 1 to before.second + 1) }
    }

    @Test
    fun `a query without a handler, or whose handler is disabled, fails with an error code`() {
        // With no subscription at all the query fails at once with a 5xx, a non-empty code and a
        // message naming the query.
        postText("/v1/contexts/default/queries/Unanswered", "x")
            .expectStatus().is5xxServerError
            .expectBody().jsonPath("$.code").isNotEmpty.jsonPath("$.error").isEqualTo("No handler for query: Unanswered")

        val id = register("queries", queryHandler("\"Sleepy\"", "/sleepy"))
        eventually { postText("/v1/contexts/default/queries/Sleepy", "1").expectStatus().isOk }
        // Disabling keeps the registration but stops it answering. Calls are retried because the
        // change reaches the query path asynchronously.
        client.put().uri("/v1/contexts/default/handlers/queries/$id/enabled?enabled=false").exchange().expectStatus().isOk
        eventually { postText("/v1/contexts/default/queries/Sleepy", "2").expectStatus().is5xxServerError }
        // Without the enabled parameter the same call turns the handler back on.
        client.put().uri("/v1/contexts/default/handlers/queries/$id/enabled").exchange().expectStatus().isOk
        eventually { postText("/v1/contexts/default/queries/Sleepy", "3").expectStatus().isOk }
    }

    @Test
    fun `a handler answering an error status fails the query with its error`() {
        register("queries", queryHandler("\"Broken\"", "/broken"))
        // A 500 answer carrying code and message makes Synapse answer 400 and copy both into its
        // error body.
        handler.answer("/broken") { 500 to """{"code":"OBRELIA-4000","message":"cannot answer"}""" }
        eventually { postText("/v1/contexts/default/queries/Broken", "x").expectStatus().isBadRequest }
            .expectBody().jsonPath("$.error").isEqualTo("cannot answer").jsonPath("$.code").isEqualTo("OBRELIA-4000")
    }

    @Test
    fun `handlers are listed per context and across contexts, and unregistered`() {
        // Registers in the "remote" context. No other test uses that context, so its listing holds
        // exactly this handler.
        val id = register("queries", queryHandler("\"Remote\"", "/remote"), context = "remote")
        client.get().uri("/v1/contexts/remote/handlers/queries/$id").exchange()
            .expectBody().jsonPath("$.context").isEqualTo("remote")
        client.get().uri("/v1/contexts/remote/handlers/queries").exchange().expectBody().jsonPath("$.items.length()").isEqualTo(1)
        // The listing across contexts also holds other tests' handlers in the shared application,
        // so it filters by id.
        client.get().uri("/v1/handlers/queries").exchange().expectBody().jsonPath("$.items[?(@.id == '$id')]").exists()
        client.get().uri("/v1/handlers/queries/endpoint-types").exchange()
            .expectBody().jsonPath("$[*].name").value<List<String>> { assertThat(it).containsExactly("http-raw", "http-message") }
        client.delete().uri("/v1/contexts/remote/handlers/queries/$id").exchange().expectStatus().isNoContent
        client.get().uri("/v1/contexts/remote/handlers/queries").exchange().expectBody().jsonPath("$.items.length()").isEqualTo(0)
        // Deleting an id that is already gone still answers 204 No Content.
        client.delete().uri("/v1/contexts/remote/handlers/queries/$id").exchange().expectStatus().isNoContent
    }
}
