package io.obrelia.synapse.transport.rest

import io.github.resilience4j.circuitbreaker.CircuitBreaker
import io.obrelia.synapse.AxonServerConnectionManager
import io.obrelia.synapse.Topology
import io.obrelia.synapse.TopologyFinder
import io.obrelia.synapse.config.SynapseProperties
import io.obrelia.synapse.storage.ClientAuthenticationStorage
import io.obrelia.synapse.storage.CommandSubscriptionStorage
import io.obrelia.synapse.storage.EventSubscriptionStorage
import io.obrelia.synapse.storage.QuerySubscriptionStorage
import io.obrelia.synapse.storage.ServerAuthenticationStorage
import io.github.resilience4j.circuitbreaker.CircuitBreakerRegistry
import io.grpc.Status
import io.grpc.StatusRuntimeException
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RestController
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono
import reactor.kotlin.core.publisher.toMono

fun aggregate(acc: EndpointsStatistic, endpointWithCb: EndpointWithCb): EndpointsStatistic {
    when {
        // The order matters: a disabled endpoint counts as disabled whatever its circuit breaker
        // state is.
        !endpointWithCb.endpointEnabled -> acc.disabled++
        endpointWithCb.isOpen() -> acc.unreachable++
        endpointWithCb.isClosed() -> acc.reachable++
        else -> acc.unknown++
    }
    // The accumulator is changed in place and returned, so it fits a fold or reduce.
    return acc
}

fun EndpointWithCb.isClosed(): Boolean =
    endpointEnabled && CircuitBreaker.State.CLOSED == circuitBreaker?.state

fun EndpointWithCb.isOpen(): Boolean =
    endpointEnabled && CircuitBreaker.State.OPEN == circuitBreaker?.state

/**
 * Read-only connectivity endpoints that summarise the state of subscriptions, authentication
 * entries and Axon Server into counts.
 */
@RestController
class ConnectivityController(
    private val circuitBreakerRegistry: CircuitBreakerRegistry,
    private val eventSubscriptionStorage: EventSubscriptionStorage,
    private val commandSubscriptionStorage: CommandSubscriptionStorage,
    private val querySubscriptionStorage: QuerySubscriptionStorage,
    private val axonServerConnectionManager: AxonServerConnectionManager,
    private val synapseProperties: SynapseProperties,
    private val topologyFinder: TopologyFinder,
    private val clientAuthenticationStorage: ClientAuthenticationStorage,
    private val serverAuthenticationStorage: ServerAuthenticationStorage
) {

    /**
     * Wraps the topology lookup in a Mono, so it is evaluated once per request rather than
     * streamed.
     */
    @GetMapping("/v1/connectivity/ha")
    fun getHaStatus(): Mono<Topology> = topologyFinder.findTopology().toMono()

    /**
     * All four sources must emit for zip to produce a result. Each reduce starts from an empty
     * EndpointsStatistic, so a storage with no subscriptions still emits its seed rather than
     * completing empty. An error in any source fails the whole response.
     */
    @GetMapping("/v1/connectivity/subscriptions")
    fun getClientSubscriptionConnectivity() = Mono.zip(
        eventSubscriptionStorage.findAll() // get all event subscriptions
            .map { sub -> EndpointWithCb(sub.enabled(), sub.endpoint().url()) } // keep only enabled status and URL
            .map(::retrieveCircuitBreaker) // retrieve the circuit breaker
            .reduce(EndpointsStatistic(), ::aggregate), // calculate and get the counts
        commandSubscriptionStorage.findAll() // get all command subscriptions
            .map { sub -> EndpointWithCb(sub.enabled(), sub.endpoint().url()) } // keep only enabled status and URL
            .map(::retrieveCircuitBreaker) // retrieve the circuit breaker
            .reduce(EndpointsStatistic(), ::aggregate), // calculate and get the counts
        querySubscriptionStorage.findAll() // get all query subscriptions
            .map { sub -> EndpointWithCb(sub.enabled(), sub.endpoint().url()) } // keep only enabled status and URL
            .map(::retrieveCircuitBreaker) // retrieve the circuit breaker
            .reduce(EndpointsStatistic(), ::aggregate), // calculate and get the counts
        Flux.merge(
            clientAuthenticationStorage.findAllAllowUnreadable().map { it.toAuthenticationObject() },
            serverAuthenticationStorage.findAllAllowUnreadable().map { it.toAuthenticationObject() }
        )
            .collectList() // collect all elements in a list
            .map { lst -> AuthStatistic(
                lst.count { !it.readable }, // map to unreadable authentication objects count
                lst.size) // map to all authentication objects count
            }
    ).map { CombinedEndpointsStatistic(it.t1, it.t2, it.t3, it.t4) }

    @GetMapping("/v1/connectivity/axonserver")
    fun getAxonServerConnectivity() =
        Mono.fromFuture(axonServerConnectionManager.adminChannel().allNodes) // get all AS nodes
            .map { it.size } // map that list to size
            .map {
                    // The configured server count and the count reported by Axon Server are
                    // returned side by side, so the two can differ. For example, 3 configured and
                    // 2 reported.
                    nodes ->
                AxonServerConnectivity( // instantiate the AxonServerConnectivity with map
                    synapseProperties.servers().size, // configured Axon Server Nodes
                    nodes, // number of nodes
                    null, // no error message
                    true // true as API is available
                )
            }
            .onErrorResume({
                    // This runs before the UNIMPLEMENTED handler and matches only UNAVAILABLE. It
                    // turns "server not reachable" into a normal response with zero nodes and the
                    // API marked unavailable, instead of an error.
                    it is StatusRuntimeException && it.status.code == Status.Code.UNAVAILABLE // if the exception is UNAVAILABLE
            }) {
                AxonServerConnectivity(
                    synapseProperties.servers().size, // configured Axon Server Nodes
                    0, // 0 nodes as Axon Server did not respond
                    null, // no error message
                    false // false as API is not available
                )
                    .toMono()
            }
            .onErrorResume({
                    // Only gRPC UNIMPLEMENTED lands here. The server answered but lacks the admin
                    // call, so the API is reported as available and the exception message is
                    // passed on. Any other error still fails the returned Mono.
                    it is StatusRuntimeException && it.status.code == Status.Code.UNIMPLEMENTED // if the exception is UNIMPLEMENTED
            }) {
                AxonServerConnectivity(
                    synapseProperties.servers().size, // configured Axon Server Nodes
                    0, // 0 nodes as Axon Server Admin is not available
                    it.message, // exception message
                    true // true as Axon Server responded
                ).toMono()
            }

    /**
     * The breaker is looked up by endpoint URL. A URL with no registered breaker gets a null
     * breaker instead of failing the stream, so aggregate has to handle null.
     */
    fun retrieveCircuitBreaker(endpointWithCb: EndpointWithCb): EndpointWithCb = endpointWithCb.copy(
        circuitBreaker = circuitBreakerRegistry.find(endpointWithCb.url).orElse(null)
    )

}
