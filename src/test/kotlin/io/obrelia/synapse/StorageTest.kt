/*
 * Tests how Synapse stores its configuration. LocalStorageTest restarts a standalone application
 * on a file H2 database to show that registrations and tokens persist. AxonServerStorageTest uses
 * the server storage type, where registrations become events in the server and are read back into
 * local tables. SubscriptionUpdatesTest checks what storage listeners are told when a handler is
 * disabled. StorageChangeDetectionTest drives the storage-type detectors against mocked
 * repositories. startSynapse and client() start and reach applications that run apart from the
 * shared test application.
 */
package io.obrelia.synapse

import io.obrelia.axonserver.connector.ResultStreamPublisher
import io.obrelia.synapse.event.handler.distribution.duplicating.DuplicatingEventHandlerBalancer
import io.obrelia.synapse.storage.CommandSubscriptionStorage
import io.obrelia.synapse.storage.QuerySubscriptionStorage
import io.obrelia.synapse.storage.SynapseConfigurationCaughtUpEvent
import io.obrelia.synapse.storage.axonserver.AxonServerEventHandler
import io.obrelia.synapse.storage.axonserver.StorageChangeDetectorAS
import io.obrelia.synapse.storage.axonserver.UpdateCommandSubscription
import io.obrelia.synapse.storage.r2dbc.CommandSubscriptionRepository
import io.obrelia.synapse.storage.r2dbc.ProgressMonitorRepository
import io.obrelia.synapse.storage.r2dbc.StorageChangeDetectorLocal
import io.obrelia.synapse.storage.r2dbc.StorageType
import io.obrelia.synapse.storage.r2dbc.StorageTypeInformation
import io.obrelia.synapse.storage.r2dbc.StorageTypeInformationRepository
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.mockito.Mockito.any
import org.mockito.Mockito.doNothing
import org.mockito.Mockito.mock
import org.mockito.Mockito.never
import org.mockito.Mockito.spy
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.builder.SpringApplicationBuilder
import org.springframework.boot.web.reactive.context.ReactiveWebServerApplicationContext
import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.http.client.reactive.ReactorResourceFactory
import org.springframework.test.context.TestPropertySource
import org.springframework.test.web.reactive.server.WebTestClient
import org.springframework.test.web.reactive.server.expectBody
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LocalStorageTest {
    /**
     * One handler serves both application runs, so calls made after the restart reach the same
     * recorded queues.
     */
    private val handler = TestHandler()

    @AfterAll
    fun stopHandler() = handler.close()

    /**
     * A file database instead of the shared in-memory one keeps data between the two application
     * instances.
     */
    private fun start(database: String) = startSynapse("--spring.r2dbc.url=r2dbc:h2:file:///$database")

    @Test
    fun `registrations and authentications survive a restart, and their handlers start again`() {
        // A fresh temporary directory on each run ensures the first start sees an empty database.
        val database = Files.createTempDirectory("synapse").resolve("synapse")
        // use closes the application context at the end of the block, which leaves the database
        // file for the second start.
        start(database.toString()).use { synapse ->
            val client = synapse.client()
            // Stores a client token, and its id is used to link the command handler to it.
            val token = client.post().uri("/v1/authentications/client-tokens").header("Content-Type", "application/json")
                .bodyValue("""{"name":"kept","token":"kept-token"}""").exchange().expectStatus().isCreated
                .expectBody<Map<String, String>>().returnResult().responseBody!!["id"]
            client.post().uri("/v1/contexts/default/handlers/commands").header("Content-Type", "application/json")
                .bodyValue("""{"names":["Persisted"],"endpoint":"${handler.url("/persisted")}","clientAuthenticationId":"$token"}""")
                .exchange().expectStatus().isCreated
            client.post().uri("/v1/contexts/default/handlers/events").header("Content-Type", "application/json")
                .bodyValue("""{"names":["PersistedEvent"],"endpoint":"${handler.url("/persisted-events")}","start":-1}""")
                .exchange().expectStatus().isCreated
        }
        // The second start opens the same file, so the stored token and handlers must be loaded
        // from it.
        start(database.toString()).use { synapse ->
            val client = synapse.client()
            client.get().uri("/v1/authentications/client-tokens").exchange().expectBody().jsonPath("$.items[0].name").isEqualTo("kept")
            client.get().uri("/v1/handlers/events").exchange().expectBody().jsonPath("$.items.length()").isEqualTo(1)
            // Retried because restored handlers are started asynchronously after startup.
            eventually {
                client.post().uri("/v1/contexts/default/commands/Persisted").header("Content-Type", "text/plain")
                    .bodyValue("after restart").exchange().expectStatus().isOk
            }
            // The restored token is sent to the handler as a Bearer Authorization header.
            assertThat(handler.next("/persisted").headers["Authorization"]).isEqualTo("Bearer kept-token")
            client.post().uri("/v1/contexts/default/events/PersistedEvent").header("Content-Type", "text/plain")
                .bodyValue("event after restart").exchange().expectStatus().isOk
            // An event posted after the restart still reaches the restored event handler.
            assertThat(handler.next("/persisted-events").body).isEqualTo("event after restart")
        }
    }
}

/**
 * Netty resources of the application's own, so that stopping it leaves the shared ones of the other
 * tests' applications running.
 */
@Configuration
class OwnNettyResources {
    @Bean
    fun reactorResourceFactory() = ReactorResourceFactory().apply { isUseGlobalResources = false }
}

/** Starts an application of its own, on a free port, with [OwnNettyResources]. */
fun startSynapse(vararg args: String) = SpringApplicationBuilder(Synapse::class.java, OwnNettyResources::class.java)
    .properties(mapOf("spring.config.name" to "axonsynapse"))
    .run("--server.port=0", *args) as ReactiveWebServerApplicationContext

/**
 * The application was started on port 0, so the client uses the port that the running server
 * actually bound.
 */
fun ReactiveWebServerApplicationContext.client() =
    WebTestClient.bindToServer().baseUrl("http://localhost:${webServer.port}").responseTimeout(Duration.ofSeconds(10)).build()

/**
 * Selects the server storage type but turns event handler balancing off explicitly.
 */
@TestPropertySource(properties = ["synapse.storage.type=axonserver", "synapse.event-handler.balancing.enabled=false"])
class AxonServerStorageTest : SynapseTest() {
    @Autowired
    lateinit var connections: AxonServerConnectionManager

    @Autowired
    lateinit var eventHandler: AxonServerEventHandler

    @Autowired
    lateinit var repository: CommandSubscriptionRepository

    @Autowired
    lateinit var topologyFinder: TopologyFinder

    @Autowired
    lateinit var progress: ProgressMonitorRepository

    // Reads the stored events back from the server's event channel. take(last + 1) ends the open
    // stream after that many events, for example last token 4 takes 5. Each event is reduced to
    // the part of its payload type after the last dot.
    private fun storedEventTypes(): List<String> {
        val channel = connections.eventChannel(ClientIdentification("synapse", "reader", "test"))
        val last = channel.lastToken.get()
        return Flux.from(ResultStreamPublisher { channel.openStream(-1, 10) })
            .take(last + 1).map { it.event.payload.type.substringAfterLast('.') }.collectList().block()!!
    }

    @Test
    fun `registrations are stored as events in the server and read back into the local tables`() {
        val id = register("commands", """{"names":["Stored"],"endpoint":"${handler.url("/stored")}"}""")
        register("events", """{"names":["StoredEvent"],"endpoint":"${handler.url("/stored-events")}"}""")
        // Each registration shows up as a stored event of the matching type.
        assertThat(storedEventTypes()).contains("AddCommandSubscription", "AddEventSubscription")
        // Balancing, which this storage type turns on, stays off when the settings say so.
        assertThat(topologyFinder).isInstanceOf(DuplicatingEventHandlerBalancer::class.java)
        // The local table holds the names as a plain string, "Stored".
        assertThat(repository.findById(id).block()!!.names).isEqualTo("Stored")
        // Retried until progress for "synapse" records an index, which shows the stored events
        // were read back.
        eventually { assertThat(progress.findById("synapse").block()?.index).isNotNull }

        // An update through the API adds an UpdateCommandSubscription event and changes the local
        // row.
        client.put().uri("/v1/contexts/default/handlers/commands/$id").header("Content-Type", "application/json")
            .bodyValue("""{"names":["StoredAgain"],"endpoint":"${handler.url("/stored")}"}""").exchange().expectStatus().isOk
        assertThat(storedEventTypes()).contains("UpdateCommandSubscription")
        assertThat(repository.findById(id).block()!!.names).isEqualTo("StoredAgain")

        // A command under the new name reaches the handler, so the handler was restarted with the
        // updated names.
        eventually { postText("/v1/contexts/default/commands/StoredAgain", "command").expectStatus().isOk }
        postText("/v1/contexts/default/events/StoredEvent", "event").expectStatus().isOk
        assertThat(handler.next("/stored-events").body).isEqualTo("event")
    }

    @Test
    fun `an update for a subscription that is not stored yet stores it`() {
        // Publishes an update directly for an id that no registration created, waiting at most ten
        // seconds.
        eventHandler.publish(
            UpdateCommandSubscription("client", "component", setOf("Late"), "default", 100, handler.url("/late"),
                "http-raw", emptyMap(), "not-stored-yet", true, null, null, null, 1)
        ).block(Duration.ofSeconds(10))
        // The update handling inserts the missing row instead of ignoring it.
        assertThat(repository.findById("not-stored-yet").block()!!.names).isEqualTo("Late")
    }
}

class SubscriptionUpdatesTest : SynapseTest() {
    @Autowired
    lateinit var commands: CommandSubscriptionStorage

    @Autowired
    lateinit var queries: QuerySubscriptionStorage

    @Test
    fun `disabling a handler tells the storage's listeners of the handler as it was and as it is`() {
        // A thread-safe list, because listeners may be called from threads other than the test's.
        val updates = CopyOnWriteArrayList<Triple<String?, Boolean?, Boolean?>>()
        // Records the id, the old enabled flag and the new enabled flag of each change.
        commands.registerListener { updates += Triple(it.subscription()?.id(), it.oldSubscription()?.enabled(), it.subscription()?.enabled()) }
        queries.registerListener { updates += Triple(it.subscription()?.id(), it.oldSubscription()?.enabled(), it.subscription()?.enabled()) }
        // Registers one handler of each kind and then disables it at once.
        val ids = listOf("commands", "queries").map { kind ->
            register(kind, """{"names":["Listened"],"endpoint":"${handler.url("/listened")}"}""").also { id ->
                client.put().uri("/v1/contexts/default/handlers/$kind/$id/enabled?enabled=false").exchange().expectStatus().isOk
            }
        }
        // Keeps this test's ids and only changes that carry an old subscription with an enabled
        // flag. Exactly one true-to-false change must remain per kind.
        assertThat(updates.filter { it.first in ids && it.second != null }.map { it.second to it.third }).containsExactly(true to false, true to false)
    }
}

class StorageChangeDetectionTest {
    /**
     * findAll yields one StorageTypeInformation per given type, and save returns what it is given.
     */
    private fun repository(vararg stored: StorageType): StorageTypeInformationRepository = mock(StorageTypeInformationRepository::class.java).also {
        `when`(it.findAll()).thenReturn(Flux.fromArray(stored.map { type -> StorageTypeInformation(type) }.toTypedArray()))
        `when`(it.save(any(StorageTypeInformation::class.java))).thenAnswer { call -> Mono.just(call.arguments[0]) }
    }

    @Test
    fun `a database used with the other storage type, or holding several types, stops Synapse`() {
        val publisher = mock(ApplicationEventPublisher::class.java)
        // Both a database marked for the server type and one holding LOCAL twice must stop the
        // local detector.
        listOf(repository(StorageType.AXONSERVER), repository(StorageType.LOCAL, StorageType.LOCAL)).forEach { repository ->
            val local = spy(StorageChangeDetectorLocal(repository, publisher))
            // hardExit is stubbed out so the test JVM keeps running while the call is verified.
            doNothing().`when`(local).hardExit()
            runBlocking { local.checkForStorageChange() }
            verify(local).hardExit()
            assertThat(local.isRunning).isFalse
        }
        // The server-type detector also stops on a database marked LOCAL.
        val axonServer = spy(StorageChangeDetectorAS(repository(StorageType.LOCAL)))
        doNothing().`when`(axonServer).hardExit()
        runBlocking { axonServer.checkForStorageChange() }
        verify(axonServer).hardExit()
        // No detector that stopped may announce that the configuration has caught up.
        verify(publisher, never()).publishEvent(SynapseConfigurationCaughtUpEvent)
    }

    @Test
    fun `a new database is claimed for the storage type, and a matching one is ready`() {
        val publisher = mock(ApplicationEventPublisher::class.java)
        // An empty repository stands for a new database with no storage type recorded.
        val empty = repository()
        val local = StorageChangeDetectorLocal(empty, publisher)
        runBlocking { local.checkForStorageChange() }
        // The new database is claimed by saving a record of the storage type.
        verify(empty).save(any(StorageTypeInformation::class.java))
        assertThat(local.isRunning).isTrue
        runBlocking { StorageChangeDetectorLocal(repository(StorageType.LOCAL), publisher).checkForStorageChange() }
        // Two events are expected, one from claiming the empty database and one from the database
        // already marked LOCAL.
        verify(publisher, org.mockito.Mockito.times(2)).publishEvent(SynapseConfigurationCaughtUpEvent)
    }
}
