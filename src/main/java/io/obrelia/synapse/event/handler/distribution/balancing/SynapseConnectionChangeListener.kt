/*
 * Asks an Axon Server HTTP endpoint which clients are connected and keeps those whose component
 * name matches this application. It publishes a change event whenever the sorted list of names
 * differs from the last result. Polling starts at application start when the poll interval is
 * positive. A query also runs each time an application-connections-changed event arrives. On any
 * failure it moves to the next configured server, clears the remembered list, publishes a
 * could-not-be-determined event and schedules a one-off retry. The server index and the last list
 * are atomics because scheduler threads and event listeners all reach them.
 */
package io.obrelia.synapse.event.handler.distribution.balancing

import io.obrelia.synapse.SynapseInstance
import io.obrelia.synapse.config.SynapseProperties
import io.obrelia.synapse.subscribeAnd
import org.slf4j.LoggerFactory
import org.springframework.boot.context.event.ApplicationStartedEvent
import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.event.EventListener
import org.springframework.core.ParameterizedTypeReference
import org.springframework.web.reactive.function.client.WebClient
import reactor.core.publisher.Mono
import reactor.core.scheduler.Scheduler
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Header name for the auth token, which is sent only when a token is configured.
 */
private const val AXONSERVER_ACCESS_TOKEN_NAME = "ObreLia-Access-Token"

class SynapseConnectionChangeListener(
    private val synapseProperties: SynapseProperties,
    private val properties: EventHandlerBalancingProperties,
    private val publisher: ApplicationEventPublisher,
    private val webClient: WebClient,
    private val scheduler: Scheduler,
) {
    /**
     * Position in the server list of the server to query next; each failure advances it modulo the
     * list size, so attempts cycle through all servers.
     */
    private val serverIndex = AtomicInteger()
    /**
     * Holds the last sorted list; it starts null, so the first successful query always publishes,
     * even when it finds nothing.
     */
    private val previousSynapses = AtomicReference<List<String>>()

    companion object {
        private val logger = LoggerFactory.getLogger(SynapseConnectionChangeListener::class.java)
    }

    @EventListener
    fun on(event: ApplicationStartedEvent) {
        val synapseDiscovery = properties.synapseDiscovery
        // The default of zero, or any negative value, disables polling, leaving discovery to
        // connection-change events and failure retries.
        if (synapseDiscovery.pollInterval.isPositive()) {
            // An initial delay of 0 makes the first query run as soon as the application has
            // started.
            scheduler.schedulePeriodically(
                { tryToDetermineNumberOfSynapses() },
                0,
                synapseDiscovery.pollInterval.toMillis(),
                TimeUnit.MILLISECONDS
            )
        }
    }

    @EventListener
    fun on(event: ApplicationConnectionsHaveChangedEvent) {
        tryToDetermineNumberOfSynapses()
    }

    @EventListener
    fun on(event: ApplicationConnectionsCouldNotBeDeterminedEvent) {
        // Relays the failure as the same event that a failed discovery publishes.
        publisher.publishEvent(SynapseConnectionsCouldNotBeDeterminedEvent)
    }

    private fun tryToDetermineNumberOfSynapses() {
        val host = synapseProperties.axonServer.serverList[serverIndex.get()].host()
        val protocol = synapseProperties.axonServerHttp.httpProtocol
        val port = synapseProperties.axonServerHttp.port
        val path = synapseProperties.axonServerHttp.clientsForComponentEndpointPath

        val mono = webClient.get()
            .uri("$protocol://$host:$port/$path")
            .headers {
                synapseProperties.auth.token?.let { token -> it[AXONSERVER_ACCESS_TOKEN_NAME] = token }
            }
            .exchangeToMono {
                if (it.statusCode().is2xxSuccessful) {
                    // Any non-2xx status becomes an error, so it reaches the failure branch below,
                    // as a timeout does.
                    it.bodyToMono(object : ParameterizedTypeReference<List<Client>>() {})
                } else {
                    it.createException().flatMap { ex -> Mono.error<List<Client>>(ex) }
                }
            }
            .timeout(properties.synapseDiscovery.timeout)
        mono.subscribeAnd(
            {
                val synapses =
                    it.filter { it.componentName == synapseProperties.componentName }.map { it.name }.sorted()

                logger.debug("Synapses discovered {}", synapses)
                // getAndSet stores the new list and returns the old one for comparison in a single
                // atomic step.
                if (previousSynapses.getAndSet(synapses) != synapses) {
                    publisher.publishEvent(SynapseConnectionsHaveChangedEvent(synapses.map { name ->
                        SynapseInstance(
                            name
                        )
                    }))
                }
            },
            {
                // Try the next Axon Server on the next attempt
                serverIndex.updateAndGet { (it + 1) % synapseProperties.axonServer.serverList.size }
                logger.info("Can't determine the number of synapses", it)
                // After a failure the remembered list is empty, so the next success publishes only
                // if it finds at least one synapse.
                previousSynapses.set(listOf())
                publisher.publishEvent(SynapseConnectionsCouldNotBeDeterminedEvent)
                // A one-off retry after retryInterval, which runs in addition to any periodic
                // poll.
                scheduler.schedule(
                    { tryToDetermineNumberOfSynapses() },
                    properties.synapseDiscovery.retryInterval.toMillis(),
                    TimeUnit.MILLISECONDS
                )
            },
        )
    }

    /**
     * Shape of each entry in the endpoint's JSON array; only name and componentName are read.
     */
    data class Client(
        val name: String,
        val componentName: String,
    )
}
