package io.obrelia.synapse

import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.core.io.ClassPathResource
import org.springframework.http.MediaType
import org.springframework.test.web.reactive.server.WebTestClient
import org.springframework.test.web.reactive.server.expectBody
import org.yaml.snakeyaml.Yaml

/**
 * Runs Synapse as it starts from main, with axonsynapse.yml, its own database and the in-memory
 * server; the test classes share one running application.
 */
@SpringBootTest(
    webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = ["spring.config.name=axonsynapse", "spring.r2dbc.url=r2dbc:h2:mem:///\${random.uuid};DB_CLOSE_DELAY=-1"]
)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class SynapseTest {
    @Autowired
    lateinit var client: WebTestClient

    val handler = TestHandler()

    @AfterAll
    fun stopHandler() = handler.close()

    /** Registers a handler of the kind (commands, queries, events) and gives its id. */
    fun register(kind: String, registration: String, context: String = "default"): String =
        client.post().uri("/v1/contexts/$context/handlers/$kind").contentType(MediaType.APPLICATION_JSON)
            .bodyValue(registration).exchange()
            .expectStatus().isCreated
            .expectBody<Map<String, Any>>().returnResult().responseBody!!["id"] as String

    fun postJson(uri: String, body: String) =
        client.post().uri(uri).contentType(MediaType.APPLICATION_JSON).bodyValue(body).exchange()

    fun postText(uri: String, body: String) =
        client.post().uri(uri).contentType(MediaType.TEXT_PLAIN).bodyValue(body).exchange()
}

/** Repeats the block until it passes, for at most ten seconds: handlers start asynchronously. */
fun <T> eventually(block: () -> T): T {
    // The deadline is fixed once, so a slow block cannot extend it.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        try {
            // Only AssertionError is retried; any other exception fails at once.
            return block()
        } catch (e: AssertionError) {
            // The last failure is rethrown, so the report shows the real assertion.
            if (System.currentTimeMillis() > end) throw e
            Thread.sleep(100)
        }
    }
}

class StartTest : SynapseTest() {
    @Test
    fun `starts with axonsynapse settings and answers on its HTTP port`() {
        client.get().uri("/v1/handlers/commands").exchange()
            .expectStatus().isOk
            .expectBody().jsonPath("$.items").isArray
    }

    @Test
    fun `the API description holds the operations of the eight API interfaces, and the Swagger UI opens`() {
        val specified = operationIds(Yaml().load(ClassPathResource("openapi/synapse.yaml").inputStream))
        val served = operationIds(client.get().uri("/v3/api-docs").exchange().expectStatus().isOk
            .expectBody<Map<String, Any>>().returnResult().responseBody!!)
        // 42 is the operation count of synapse.yaml; adding or removing an operation there must
        // change it.
        assertThat(specified).hasSize(42)
        // The JSON event and the event list share a path and method, so the served id of that
        // operation gets a numbered suffix.
        assertThat(served.map { it.substringBefore("_") }).containsAll(specified)
        client.get().uri("/webjars/swagger-ui/index.html").exchange().expectStatus().isOk
    }

    @Suppress("UNCHECKED_CAST")
    private fun operationIds(description: Map<String, Any>) =
        (description["paths"] as Map<String, Map<String, Map<String, Any>>>).values.flatMap { path -> path.values.map { it["operationId"].toString() } }
}
