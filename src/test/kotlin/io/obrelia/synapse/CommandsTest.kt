/*
 * Exercises command handling end to end through SynapseTest's client and handler stub:
 * registration by POST and PUT, raw and JSON dispatch, routing-key stickiness, disabling, error
 * answers, listing across contexts and validation. CommandHandlingMutexesTest drives
 * CommandHandlingMutexes directly with coroutines to check that a routing key's lock passes to a
 * waiting command and survives many other keys being locked and released. HandlerTrustFilesTest
 * starts its own instance whose handler client trusts a self-signed certificate, so a handler
 * served over HTTPS can be reached.
 */
package io.obrelia.synapse

import io.netty.handler.ssl.SslContextBuilder
import io.netty.handler.ssl.util.SelfSignedCertificate
import io.obrelia.synapse.command.handler.impl.CommandHandlingMutexes
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test

class CommandsTest : SynapseTest() {

    /**
     * The names argument is a JSON fragment inserted as it stands, so callers pass quoted names;
     * the client id is derived from the path, so each endpoint path gets its own client.
     */
    private fun commandHandler(names: String, path: String, type: String = "http-raw") =
        """{"names":[$names],"endpoint":"${handler.url(path)}","endpointType":"$type","clientId":"c-$path","componentName":"app"}"""

    @Test
    fun `a registered handler gets raw and JSON commands and its answers come back`() {
        // The response's body field holds the text sent, and the call is retried until the new
        // handler answers.
        register("commands", commandHandler("\"PlaceOrder\"", "/orders"))
        eventually { postText("/v1/contexts/default/commands/PlaceOrder", "order 1").expectStatus().isOk }
            .expectBody().jsonPath("$.body").isEqualTo("order 1")
        val call = handler.next("/orders")
        // The stub records the call, and the command name travels in the ObreLia-CommandName
        // header while the body is the raw text.
        assertThat(call.headers["ObreLia-CommandName"]).isEqualTo("PlaceOrder")
        assertThat(call.body).isEqualTo("order 1")

        // In the JSON form the payload object reaches the endpoint as JSON text, and the response
        // shows that text under payload.body.
        postJson("/v1/contexts/default/commands", """{"name":"PlaceOrder","payload":{"order":2}}""")
            .expectStatus().isOk
            .expectBody().jsonPath("$.payload.body").isEqualTo("""{"order":2}""")
        assertThat(handler.next("/orders").body).isEqualTo("""{"order":2}""")
    }

    @Test
    fun `PUT registers a message handler under its id, then replaces it`() {
        // The stub answers /messages with a message whose payload embeds the body it received, so
        // the response shows how Synapse wrapped the command for an http-message endpoint.
        handler.answer("/messages") { 200 to """{"id":"answer-1","payload":{"seen":${it.body}}}""" }
        // A PUT to an id that is not yet stored creates the handler and answers 201.
        client.put().uri("/v1/contexts/default/handlers/commands/shipping")
            .header("Content-Type", "application/json")
            .bodyValue(commandHandler("\"ShipOrder\"", "/messages", "http-message")).exchange()
            .expectStatus().isCreated
        // payload.seen.payload.order being 3 shows the endpoint received the command wrapped as a
        // message with the order in its payload.
        eventually { postJson("/v1/contexts/default/commands", """{"name":"ShipOrder","payload":{"order":3}}""").expectStatus().isOk }
            .expectBody().jsonPath("$.id").isEqualTo("answer-1").jsonPath("$.payload.seen.payload.order").isEqualTo(3)

        // A second PUT to the same id replaces the registration, answers 200 and returns the new
        // names.
        client.put().uri("/v1/contexts/default/handlers/commands/shipping")
            .header("Content-Type", "application/json")
            .bodyValue(commandHandler("\"ReturnOrder\"", "/returns")).exchange()
            .expectStatus().isOk
            .expectBody().jsonPath("$.names[0]").isEqualTo("ReturnOrder")
        eventually { postText("/v1/contexts/default/commands/ReturnOrder", "back").expectStatus().isOk }
        assertThat(handler.next("/returns").body).isEqualTo("back")
    }

    @Test
    fun `PUT of an unknown id answers with the handler's own URI as its Location, for each kind of handler`() {
        // For each of the three handler kinds, a PUT to a new id answers 201 with a Location
        // header that ends with the URI just used.
        listOf("commands", "queries", "events").forEach { kind ->
            val uri = "/v1/contexts/default/handlers/$kind/located-$kind"
            client.put().uri(uri).header("Content-Type", "application/json")
                .bodyValue("""{"names":["Located"],"endpoint":"${handler.url("/located")}"}""").exchange()
                .expectStatus().isCreated
                .expectHeader().value("Location") { assertThat(it).endsWith(uri) }
        }
    }

    @Test
    fun `commands with the same routing key reach the same one of two handlers`() {
        // Two handlers for the same command name, each with its own client id.
        register("commands", commandHandler("\"Route\"", "/route-a"))
        register("commands", commandHandler("\"Route\"", "/route-b"))
        eventually {
            assertThat(client.get().uri("/v1/contexts/default/handlers/commands").exchange()
                .expectBody(String::class.java).returnResult().responseBody).contains("/route-a", "/route-b")
        }
        // Gives both subscriptions time to take effect before the commands are sent.
        Thread.sleep(500)
        // Six commands, all with the routing key "key-1".
        repeat(6) {
            client.post().uri("/v1/contexts/default/commands/Route").header("ObreLia-RoutingKey", "key-1")
                .header("Content-Type", "text/plain").bodyValue("$it").exchange().expectStatus().isOk
        }
        // One endpoint received all six and the other none, in either order, so the key kept to
        // one handler.
        assertThat(listOf(handler.count("/route-a"), handler.count("/route-b"))).containsExactlyInAnyOrder(0, 6)
    }

    @Test
    fun `a command without a handler, or whose handler is disabled, fails with an error code`() {
        // With no handler the command fails with a 5xx, a non-empty error code and a message
        // naming the command.
        postText("/v1/contexts/default/commands/Unhandled", "x")
            .expectStatus().is5xxServerError
            .expectBody().jsonPath("$.code").isNotEmpty.jsonPath("$.error").isEqualTo("No handler for command: Unhandled")

        val id = register("commands", commandHandler("\"Pause\"", "/pause"))
        eventually { postText("/v1/contexts/default/commands/Pause", "1").expectStatus().isOk }
        // Disabling through the API records "user action" as the handler's last error.
        client.put().uri("/v1/contexts/default/handlers/commands/$id/enabled?enabled=false").exchange().expectStatus().isOk
        client.get().uri("/v1/contexts/default/handlers/commands/$id").exchange()
            .expectBody().jsonPath("$.enabled").isEqualTo(false).jsonPath("$.lastError").isEqualTo("user action")
        // Retried until the disabled handler no longer takes the command.
        eventually { postText("/v1/contexts/default/commands/Pause", "2").expectStatus().is5xxServerError }
    }

    @Test
    fun `a handler answering an error status fails the command with its message`() {
        register("commands", commandHandler("\"Refuse\"", "/refuse"))
        // The stub answers 400 with plain text; the command then fails with 400 and that text as
        // its error.
        handler.answer("/refuse") { 400 to "not today" }
        eventually { postText("/v1/contexts/default/commands/Refuse", "x").expectStatus().isBadRequest }
            .expectBody().jsonPath("$.error").isEqualTo("not today")
    }

    @Test
    fun `handlers are listed per context and across contexts, and unregistered`() {
        // Registered in the context "other", so it appears in that context's list and in the list
        // across contexts.
        val id = register("commands", commandHandler("\"Elsewhere\"", "/elsewhere"), context = "other")
        client.get().uri("/v1/contexts/other/handlers/commands").exchange()
            .expectBody().jsonPath("$.items.length()").isEqualTo(1).jsonPath("$.items[0].id").isEqualTo(id)
        client.get().uri("/v1/handlers/commands").exchange()
            .expectBody().jsonPath("$.items[?(@.id == '$id')]").exists()
        // The two command endpoint types are listed in this order.
        client.get().uri("/v1/handlers/commands/endpoint-types").exchange()
            .expectBody().jsonPath("$[*].name").value<List<String>> { assertThat(it).containsExactly("http-raw", "http-message") }

        client.delete().uri("/v1/contexts/other/handlers/commands/$id").exchange().expectStatus().isNoContent
        client.get().uri("/v1/contexts/other/handlers/commands").exchange().expectBody().jsonPath("$.items.length()").isEqualTo(0)
        // Deleting the same id a second time still answers 204.
        client.delete().uri("/v1/contexts/other/handlers/commands/$id").exchange().expectStatus().isNoContent
    }

    @Test
    fun `a registration without names is refused`() {
        // Empty names are refused with 400 and the INVALID_REQUEST code of ErrorCode.
        postJson("/v1/contexts/default/handlers/commands", """{"names":[],"endpoint":"${handler.url("/none")}"}""")
            .expectStatus().isBadRequest
            .expectBody().jsonPath("$.code").isEqualTo("OBRELIA-4000")
    }
}

class CommandHandlingMutexesTest {
    @Test
    fun `a routing key's mutex that a waiting command took over is kept while held, however many other keys are released`() = runBlocking {
        val firstDone = CompletableDeferred<Unit>()
        val secondDone = CompletableDeferred<Unit>()
        // Holds the "held" lock until firstDone is completed.
        val first = launch(Dispatchers.Default) { CommandHandlingMutexes.withLock("held") { firstDone.await() } }
        // The delay lets the first coroutine take the lock before the second starts waiting on it.
        delay(100)
        launch(Dispatchers.Default) { CommandHandlingMutexes.withLock("held") { secondDone.await() } }
        delay(100)
        // Releasing the first lets the waiting second take the mutex over.
        firstDone.complete(Unit)
        first.join()
        // Three thousand distinct keys, each locked and released at once.
        repeat(3000) { CommandHandlingMutexes.withLock("other-$it") {} }

        // If "held" now had a fresh mutex, this third lock would be taken at once; after 300 ms it
        // must still be pending.
        val third = async(Dispatchers.Default) { CommandHandlingMutexes.withLock("held") {} }
        delay(300)
        assertThat(third.isCompleted).isFalse
        // Once the second finishes, the third gets the lock; the five-second timeout bounds the
        // wait.
        secondDone.complete(Unit)
        withTimeout(5000) { third.await() }
    }
}

class HandlerTrustFilesTest {
    @Test
    fun `a handler that serves HTTPS with its own certificate is reached through the handlers' trust files`() {
        // A self-signed certificate for "localhost", with which the stub serves HTTPS.
        val certificate = SelfSignedCertificate("localhost")
        // The instance gets its own H2 database and lists the certificate file as a trust file for
        // calls to handlers.
        TestHandler(SslContextBuilder.forServer(certificate.certificate(), certificate.privateKey()).build()).use { handler ->
            startSynapse(
                "--spring.r2dbc.url=r2dbc:h2:mem:///trust;DB_CLOSE_DELAY=-1",
                "--synapse.synapse-handlers-http.trust-manager-files=${certificate.certificate()}"
            ).use { synapse ->
                val client = synapse.client()
                client.post().uri("/v1/contexts/default/handlers/commands").header("Content-Type", "application/json")
                    .bodyValue("""{"names":["Secured"],"endpoint":"${handler.url("/secured")}"}""").exchange().expectStatus().isCreated
                // Retried until the handler is subscribed and the command goes through over TLS.
                eventually {
                    client.post().uri("/v1/contexts/default/commands/Secured").header("Content-Type", "text/plain")
                        .bodyValue("over TLS").exchange().expectStatus().isOk
                }
                assertThat(handler.next("/secured").body).isEqualTo("over TLS")
            }
        }
    }
}
