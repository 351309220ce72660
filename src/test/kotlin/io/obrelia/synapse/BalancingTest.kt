/*
 * Checks how event handlers are spread over Synapse instances. BalancingTest starts two full
 * instances that keep their registrations in one shared context of the in-memory server, registers
 * six event handlers, waits until both instances report the same split, then stops one and checks
 * that the other takes over every handler and resumes from the shared progress.
 * EventHandlerBalancerTest drives EventHandlerBalancer directly with connection, handler and
 * readiness events and inspects the run and stop requests it publishes through the lambda passed
 * as its publisher.
 */
package io.obrelia.synapse

import io.obrelia.axonserver.connector.impl.InMemoryAxonServer
import io.obrelia.synapse.event.handler.distribution.HandlerDefinedEvent
import io.obrelia.synapse.event.handler.distribution.HandlerUndefinedEvent
import io.obrelia.synapse.event.handler.distribution.balancing.EventHandlerBalancer
import io.obrelia.synapse.event.handler.distribution.balancing.EventHandlerBalancingProperties
import io.obrelia.synapse.event.handler.distribution.balancing.SynapseConnectionsCouldNotBeDeterminedEvent
import io.obrelia.synapse.event.handler.distribution.balancing.SynapseConnectionsHaveChangedEvent
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.springframework.boot.availability.AvailabilityChangeEvent
import org.springframework.boot.availability.ReadinessState
import org.springframework.context.ApplicationEventPublisher
import org.springframework.test.web.reactive.server.WebTestClient
import org.springframework.test.web.reactive.server.expectBody

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BalancingTest {
    private val handler = TestHandler()
    private val handlers = (1..6).map { "balanced-$it" }

    @AfterAll
    fun stopHandler() = handler.close()

    /** An instance that keeps its registrations in the server, which turns balancing on. */
    private fun start(id: String) = startSynapse(
        "--spring.r2dbc.url=r2dbc:h2:mem:///$id;DB_CLOSE_DELAY=-1", "--synapse.storage.type=axonserver",
        "--synapse.storage.context=balancing", "--synapse.internal.client-id=$id", "--synapse.component-name=balanced",
        "--synapse.internal.component-name=balanced", "--synapse.event-handler.balancing.handler-run-inertia=1s"
    )

    /**
     * Reads synapseHandlerMapping from the HA endpoint: a map from instance id to the list of
     * handlers assigned to it, each given as a map with an "id" entry.
     */
    @Suppress("UNCHECKED_CAST")
    private fun WebTestClient.topology() = get().uri("/v1/connectivity/ha").exchange().expectBody<Map<String, Any>>()
        .returnResult().responseBody!!["synapseHandlerMapping"] as Map<String, List<Map<String, String>>>

    /**
     * Publishes one raw text event named "Balanced" in the default context and expects 200.
     */
    private fun WebTestClient.publish(body: String) = post().uri("/v1/contexts/default/events/Balanced")
        .header("Content-Type", "text/plain").bodyValue(body).exchange().expectStatus().isOk

    @Test
    fun `two instances split the event handlers, and one takes them all over when the other stops`() {
        // Each instance has its own in-memory H2 database but the same storage context, so a
        // handler registered on one becomes known to both.
        val first = start("synapse-a")
        val second = start("synapse-b")
        second.use {
            // With server-side storage the TopologyFinder bean is the balancer itself.
            assertThat(first.getBean(TopologyFinder::class.java)).isInstanceOf(EventHandlerBalancer::class.java)
            val client = first.client()
            // Both instances must see each other before any handler is registered, or one could
            // start handlers that belong to the other.
            eventually {
                listOf(first.client().topology(), second.client().topology()).forEach { topology ->
                    assertThat(topology.keys).containsExactlyInAnyOrder("synapse-a", "synapse-b")
                }
            }
            handlers.forEach { id ->
                client.put().uri("/v1/contexts/default/handlers/events/$id").header("Content-Type", "application/json")
                    .bodyValue("""{"names":["Balanced"],"endpoint":"${handler.url("/$id")}","clientId":"$id"}""")
                    .exchange().expectStatus().isCreated
            }
            // Each handler id appears exactly once across the mapping and neither instance is left
            // empty, as seen from both instances.
            eventually {
                listOf(first.client().topology(), second.client().topology()).forEach { topology ->
                    assertThat(topology.values.flatten().map { it["id"] }).containsExactlyInAnyOrderElementsOf(handlers)
                    assertThat(topology.values).allSatisfy { assertThat(it).isNotEmpty }
                }
            }
            // Waits longer than the one-second run inertia so that every assigned handler has
            // actually started.
            Thread.sleep(2000)
            client.publish("split")
            // Each of the six handler endpoints gets the event, whichever instance runs that
            // handler.
            handlers.forEach { assertThat(handler.next("/$it").body).isEqualTo("split") }
            // Progress is shared through the server too, so the other instance resumes after it.
            eventually {
                second.client().get().uri("/v1/handlers/events").exchange().expectBody()
                    .jsonPath("$.items[*].start").value<List<Int>> { assertThat(it).hasSize(6).allMatch { start -> start > 0 } }
            }

            // Closing the first instance and disconnecting its client from the in-memory server
            // makes it disappear from the second instance's view of the connections.
            first.close()
            InMemoryAxonServer.disconnectClient("synapse-a")
            eventually { assertThat(second.client().topology()).containsOnlyKeys("synapse-b") }
            // Again waits past the inertia before publishing, so the taken-over handlers are
            // running.
            Thread.sleep(2000)
            second.client().publish("taken over")
            handlers.forEach { assertThat(handler.next("/$it").body).isEqualTo("taken over") }
            // After a further 500 ms no endpoint has any unread call, so no handler received an
            // event twice, the earlier "split" event included.
            Thread.sleep(500)
            handlers.forEach { assertThat(handler.count("/$it")).isZero }
        }
    }
}

class EventHandlerBalancerTest {
    /**
     * Twenty handlers, so that both instances are very likely to receive some.
     */
    private val handlers = (1..20).map { Handler("handler-$it") }

    /**
     * The balancer believes itself to be the instance named by self; everything it publishes is
     * appended to the given list.
     */
    private fun balancer(self: String, published: MutableList<Any>) =
        EventHandlerBalancer(balancingProperties(), { published += it }, SynapseInstance(self))

    @Test
    fun `each handler goes to one instance, the same one whichever instance balances`() {
        // Three fresh balancers, believing themselves "a", "b" and "a", each see the same two
        // instances and the same handlers.
        val topologies = listOf("a", "b", "a").map { self ->
            balancer(self, mutableListOf()).apply {
                on(SynapseConnectionsHaveChangedEvent(listOf(SynapseInstance("a"), SynapseInstance("b"))))
                handlers.forEach { on(HandlerDefinedEvent(it)) }
            }.findTopology()
        }
        // All three topologies are equal, so the split depends only on the instances and handlers
        // known, not on which instance computes it.
        assertThat(topologies.distinct()).hasSize(1)
        val topology = topologies.first().synapseHandlerMapping
        assertThat(topology.values.flatten()).containsExactlyInAnyOrderElementsOf(handlers)
        // No handler is assigned to both instances.
        assertThat(topology["a"]!!.intersect(topology["b"]!!)).isEmpty()
    }

    @Test
    fun `without known instances nothing runs, and losing them stops what ran`() {
        val published = mutableListOf<Any>()
        val balancer = balancer("a", published)
        // With no instance known yet, defining handlers publishes no run request.
        handlers.forEach { balancer.on(HandlerDefinedEvent(it)) }
        assertThat(published.filterIsInstance<HandlerRunRequestedEvent>()).isEmpty()

        // Once "a" is the only known instance it owns every handler and requests a run for each.
        balancer.on(SynapseConnectionsHaveChangedEvent(listOf(SynapseInstance("a"))))
        assertThat(published.filterIsInstance<HandlerRunRequestedEvent>().map { it.handler }).containsAll(handlers)
        // When the connections cannot be determined, a stop is requested for every handler that
        // was running.
        balancer.on(SynapseConnectionsCouldNotBeDeterminedEvent)
        assertThat(published.filterIsInstance<HandlerStopRequestedEvent>().map { it.handler }).containsAll(handlers)
    }

    @Test
    fun `delayed runs start the handlers still owned, also once readiness was refused and given back`() {
        // Copy-on-write because the delayed runs publish from another thread while the test reads
        // the list.
        val published = CopyOnWriteArrayList<Any>()
        val balancer = EventHandlerBalancer(
            EventHandlerBalancingProperties(enabled = true, handlerRunInertia = Duration.ofMillis(200)), { published += it }, SynapseInstance("a")
        )
        // Readiness is given, refused and given again before anything else, so the runs below must
        // still happen after readiness came back.
        listOf(ReadinessState.ACCEPTING_TRAFFIC, ReadinessState.REFUSING_TRAFFIC, ReadinessState.ACCEPTING_TRAFFIC)
            .forEach { balancer.on(AvailabilityChangeEvent(this, it)) }
        balancer.on(SynapseConnectionsHaveChangedEvent(listOf(SynapseInstance("a"), SynapseInstance("b"))))
        handlers.forEach { balancer.on(HandlerDefinedEvent(it)) }
        // The handlers that the balancer assigns to "a" itself.
        val mine = balancer.findTopology().synapseHandlerMapping["a"]!!
        // One of them is undefined before the 200 ms inertia has passed, so its delayed run must
        // be dropped.
        balancer.on(HandlerUndefinedEvent(mine.first()))

        // A second is well beyond the 200 ms inertia, so every delayed run has fired.
        Thread.sleep(1000)
        // Compared as a set: runs were requested for exactly a's handlers minus the undefined one,
        // and for none of b's.
        assertThat(published.filterIsInstance<HandlerRunRequestedEvent>().map { it.handler }.toSet()).isEqualTo(mine - mine.first())
    }

    private fun balancingProperties() = EventHandlerBalancingProperties(enabled = true)
}
