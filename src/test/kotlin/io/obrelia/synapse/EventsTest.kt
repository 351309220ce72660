/*
 * Checks event publishing and event handlers end to end: raw, JSON and list publishing reach
 * handlers of each endpoint type in order; error answers lead to retries, and an endpoint that
 * cannot take a batch is disabled; an aggregate's events are read back with sequence checks; and
 * the server can pause and start a handler's processor. Event names carry a random suffix, so
 * events from other tests or runs do not match these handlers.
 */
package io.obrelia.synapse

import io.obrelia.axonserver.connector.impl.InMemoryAxonServer
import java.util.UUID
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.test.web.reactive.server.expectBody

class EventsTest : SynapseTest() {

    /**
     * JUnit creates a new test instance per test by default, so each test gets its own suffix.
     */
    private val unique = UUID.randomUUID().toString().take(8)

    /**
     * The names argument is a JSON fragment inserted as it stands; start is the index where the
     * handler begins reading, and batchSize is how many events it may receive per call.
     */
    private fun eventHandler(names: String, path: String, type: String = "http-raw", batchSize: Int = 1, start: Long = 0) =
        """{"names":[$names],"endpoint":"${handler.url(path)}","endpointType":"$type","clientId":"e-$path","componentName":"app",
            "batchSize":$batchSize,"start":$start}"""

    /**
     * The aggregate id header is sent with the fixed type "Order"; the sequence header is added
     * only when a sequence is given.
     */
    private fun publishRaw(name: String, body: String, aggregate: String? = null, sequence: Long? = null) =
        client.post().uri("/v1/contexts/default/events/$name").header("Content-Type", "text/plain")
            .headers { headers ->
                aggregate?.let { headers["ObreLia-AggregateId"] = it; headers["ObreLia-AggregateType"] = "Order" }
                sequence?.let { headers["ObreLia-SequenceNumber"] = "$it" }
            }
            .bodyValue(body).exchange()

    /**
     * Reads the handler's stored state, such as "start", "enabled" and "lastError".
     */
    private fun handlerState(id: String) = client.get().uri("/v1/contexts/default/handlers/events/$id").exchange()
        .expectBody<Map<String, Any>>().returnResult().responseBody!!

    @Test
    fun `published events reach handlers of each endpoint type in order, a later handler from its start index`() {
        val names = "\"Placed$unique\",\"Paid$unique\",\"Shipped$unique\""
        register("events", eventHandler(names, "/raw-$unique"))
        register("events", eventHandler(names, "/message-$unique", "http-message"))
        // Gives both handlers time to start before anything is published.
        Thread.sleep(1000)
        val order = "order-$unique"
        // The order's first event has sequence 0 and its second, sent as JSON, has sequence 1.
        publishRaw("Placed$unique", "placed", order, 0).expectStatus().isOk
        postJson("/v1/contexts/default/events", """{"name":"Paid$unique","payload":{"paid":true},"aggregateId":"$order","sequenceNumber":1}""")
            .expectStatus().isOk
        // The list media type publishes two events in one request, without an aggregate.
        client.post().uri("/v1/contexts/default/events").header("Content-Type", "application/vnd.obrelia.event.list+json")
            .bodyValue("""{"items":[{"name":"Shipped$unique","payload":"by ship"},{"name":"Shipped$unique","payload":"arrived"}]}""")
            .exchange().expectStatus().isOk

        // Four calls, read in the order the events were published.
        val raw = List(4) { handler.next("/raw-$unique") }
        assertThat(raw.map { it.headers["ObreLia-EventName"] to it.body }).containsExactly(
            "Placed$unique" to "placed", "Paid$unique" to """{"paid":true}""", "Shipped$unique" to "by ship", "Shipped$unique" to "arrived"
        )
        assertThat(raw[0].headers["ObreLia-AggregateId"]).isEqualTo(order)
        // The ObreLia-Index header grows with each event delivered.
        assertThat(raw.map { it.headers["ObreLia-Index"]!!.toLong() }).isSorted
        assertThat(handler.next("/message-$unique").body).contains(""""name":"Placed$unique"""", """"aggregateId":"$order"""")

        // Registered only after all four events are stored, with start 0 and batch size 3, so it
        // reads them from the beginning in batches.
        val lateId = register("events", eventHandler(names, "/list-$unique", "http-list-of-messages", batchSize = 3))
        val items = mutableListOf<String>()
        // Collects names until four have arrived, each call carrying one to three events.
        while (items.size < 4) {
            val batch = Regex(""""name":"(\w+)"""").findAll(handler.next("/list-$unique").body).map { it.groupValues[1] }.toList()
            assertThat(batch).hasSizeBetween(1, 3)
            items += batch
        }
        assertThat(items).containsExactly("Placed$unique", "Paid$unique", "Shipped$unique", "Shipped$unique")
        // Its stored start moves past 3 once the events are handled.
        eventually { assertThat(handlerState(lateId)["start"] as Int).isGreaterThan(3) }
    }

    @Test
    fun `a handler answering a client or a server error is retried, one that cannot take a batch is disabled with its last error`() {
        var calls = 0
        // The stub answers 400, then 503, then 200, so a client error and a server error are each
        // followed by a retry.
        handler.answer("/flaky-$unique") { when (++calls) { 1 -> 400 to "not yet"; 2 -> 503 to "down"; else -> 200 to "{}" } }
        val flaky = register("events", eventHandler("\"Retry$unique\"", "/flaky-$unique"))
        // A raw endpoint given batch size 10, which is expected to be disabled once a batch
        // arrives.
        val batched = register("events", eventHandler("\"Batch$unique\"", "/batched-$unique", batchSize = 10))
        Thread.sleep(1000)
        publishRaw("Retry$unique", "again").expectStatus().isOk
        client.post().uri("/v1/contexts/default/events").header("Content-Type", "application/vnd.obrelia.event.list+json")
            .bodyValue("""{"items":[${List(10) { """{"name":"Batch$unique","payload":"$it"}""" }.joinToString(",")}]}""")
            .exchange().expectStatus().isOk

        // The same event is delivered three times: two failed attempts and the one that succeeds.
        assertThat(List(3) { handler.next("/flaky-$unique").body }).containsOnly("again")
        // After the success its progress is stored and it stays enabled.
        eventually { assertThat(handlerState(flaky)["start"] as Int).isPositive }
        assertThat(handlerState(flaky)["enabled"]).isEqualTo(true)
        eventually {
            val state = handlerState(batched)
            assertThat(state["enabled"]).isEqualTo(false)
            assertThat(state["lastError"] as String).contains("Batching not supported")
        }
    }

    @Test
    fun `an aggregate's events are read back in order, and an event out of sequence is refused`() {
        val order = "aggregate-$unique"
        publishRaw("Opened$unique", "one", order, 0).expectStatus().isOk
        publishRaw("Closed$unique", "two", order, 1).expectStatus().isOk
        // Sequence 1 is taken already, so this event is refused with a 5xx whose message expects
        // 2.
        publishRaw("Opened$unique", "again", order, 1).expectStatus().is5xxServerError
            .expectBody().jsonPath("$.error").value<String> { assertThat(it).contains("expected 2") }

        // The aggregate's events come back in sequence order with their names, numbers and raw
        // payloads.
        client.get().uri("/v1/contexts/default/aggregates/$order/events").exchange().expectStatus().isOk
            .expectBody()
            .jsonPath("$.items[*].name").value<List<String>> { assertThat(it).containsExactly("Opened$unique", "Closed$unique") }
            .jsonPath("$.items[*].sequenceNumber").value<List<Int>> { assertThat(it).containsExactly(0, 1) }
            .jsonPath("$.items[1].payload").isEqualTo("two")
    }

    @Test
    fun `a handler's event processor is known to the server, which can pause and start it`() {
        val id = register("events", eventHandler("\"Tick$unique\"", "/ticks-$unique"))
        // The processor is named after the client id that eventHandler derives from the path.
        val processor = "e-/ticks-$unique"
        // Retried until the server knows the processor; the info is then used below.
        val info = eventually { InMemoryAxonServer.processorInfo("default", processor).also { assertThat(it).isNotNull } }
        assertThat(info.running).isTrue
        assertThat(info.processorName).startsWith(processor)

        // A pause instruction from the server disables the handler once it has been carried out.
        InMemoryAxonServer.instructProcessor("default", processor, true).join()
        assertThat(handlerState(id)["enabled"]).isEqualTo(false)
        publishRaw("Tick$unique", "while paused").expectStatus().isOk
        // Within 500 ms nothing reaches the paused handler.
        Thread.sleep(500)
        assertThat(handler.count("/ticks-$unique")).isZero

        // Once started again, the handler receives the event published while it was paused.
        InMemoryAxonServer.instructProcessor("default", processor, false).join()
        assertThat(handler.next("/ticks-$unique").body).isEqualTo("while paused")
    }
}
