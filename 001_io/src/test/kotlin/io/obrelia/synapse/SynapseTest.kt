package io.obrelia.synapse

import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.test.web.reactive.server.WebTestClient

@SpringBootTest(
    webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = ["spring.config.name=axonsynapse", "spring.r2dbc.url=r2dbc:h2:mem:///\${random.uuid};DB_CLOSE_DELAY=-1"]
)
class SynapseTest(@Autowired private val client: WebTestClient) {

    @Test
    fun `starts with axonsynapse settings and answers on its HTTP port`() {
        client.get().uri("/v1/handlers/commands").exchange()
            .expectStatus().isOk
            .expectBody().jsonPath("$.items").isArray
    }
}
