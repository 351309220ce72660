/*
 * Checks the connectivity endpoints. The subscription counts are read before and after registering
 * handlers and tokens, and only the differences are compared, so whatever other tests stored does
 * not matter; the HA topology and the server status are then read back.
 */
package io.obrelia.synapse

import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.test.web.reactive.server.expectBody

class ConnectivityTest : SynapseTest() {

    /**
     * Returns each statistics group as a map from label to count.
     */
    private fun counts() = client.get().uri("/v1/connectivity/subscriptions").exchange().expectStatus().isOk
        .expectBody<Map<String, Map<String, Int>>>().returnResult().responseBody!!

    /**
     * Sums every label of one group, so disabled handlers count in the total too.
     */
    private fun Map<String, Map<String, Int>>.total(kind: String) = this[kind]!!.values.sum()

    @Test
    fun `the subscription counts hold the handlers, disabled ones apart, and the authentications`() {
        val before = counts()
        register("commands", """{"names":["Counted"],"endpoint":"${handler.url("/counted")}"}""")
        // Registered with enabled false, so it is stored but not active.
        val disabled = register("commands", """{"names":["Counted"],"endpoint":"${handler.url("/counted")}","enabled":false}""")
        register("queries", """{"names":["Counted"],"endpoint":"${handler.url("/counted")}"}""")
        register("events", """{"names":["Counted"],"endpoint":"${handler.url("/counted")}"}""")
        postJson("/v1/authentications/client-tokens", """{"name":"counted","token":"t"}""").expectStatus().isCreated
        postJson("/v1/authentications/server-tokens", """{"name":"counted","token":"t"}""").expectStatus().isCreated
        // Confirms the second command handler really is disabled before counting.
        client.get().uri("/v1/contexts/default/handlers/commands/$disabled").exchange().expectBody().jsonPath("$.enabled").isEqualTo(false)

        val after = counts()
        // Both command handlers add to the total, and exactly one of them adds to "disabled".
        assertThat(after.total("commandHandlerStats") - before.total("commandHandlerStats")).isEqualTo(2)
        assertThat(after["commandHandlerStats"]!!["disabled"]!! - before["commandHandlerStats"]!!["disabled"]!!).isEqualTo(1)
        assertThat(after.total("queryHandlerStats") - before.total("queryHandlerStats")).isEqualTo(1)
        assertThat(after.total("eventHandlerStats") - before.total("eventHandlerStats")).isEqualTo(1)
        // One client token and one server token together add 2 to the authentication total.
        assertThat(after["authStatistic"]!!["total"]!! - before["authStatistic"]!!["total"]!!).isEqualTo(2)
    }

    @Test
    fun `the topology names this instance with its event handlers, and the server is reachable`() {
        // Without balancing, the event handler is listed under the key
        // "unspecifiedSynapseInstance"; retried until it appears.
        val id = register("events", """{"names":["Mapped"],"endpoint":"${handler.url("/mapped")}"}""")
        eventually {
            client.get().uri("/v1/connectivity/ha").exchange().expectStatus().isOk.expectBody()
                .jsonPath("$.synapseHandlerMapping.unspecifiedSynapseInstance[?(@.id == '$id')]").exists()
        }
        // The in-memory server reports one route server, one cluster node and a live connection.
        client.get().uri("/v1/connectivity/axonserver").exchange().expectBody()
            .jsonPath("$.routeServers").isEqualTo(1).jsonPath("$.clusterNodes").isEqualTo(1).jsonPath("$.connected").isEqualTo(true)
    }
}
