/*
 * Registers the three HTTP endpoint types and builds an executor for an endpoint from its type
 * string. `create` matches the type against the shared constants and picks the executor class.
 * Each executor gets the injected WebClient passed through customizeWebClient with the endpoint's
 * client authentication, which may be null.
 */
package io.obrelia.synapse.transport.rest

import io.obrelia.synapse.EndpointType
import io.obrelia.synapse.EventExecutors
import io.obrelia.synapse.base.ClientAuthentication
import io.obrelia.synapse.base.Endpoint
import io.obrelia.synapse.event.handler.EventExecutor
import io.obrelia.synapse.security.customizeWebClient
import org.springframework.stereotype.Component
import org.springframework.web.reactive.function.client.WebClient

@Component
class HttpEventExecutors(private val webClient: WebClient) : EventExecutors {

    /**
     * `types()` returns this fixed list as-is, in declaration order.
     */
    private val descriptions =
        listOf(
            EndpointType(HTTP_RAW, "Payload as message content"),
            EndpointType(HTTP_MESSAGE, "Payload wrapped inside a JSON message"),
            EndpointType(HTTP_LIST_OF_MESSAGES, "Batch of events with payload wrapped inside a JSON message"),
        )

    override fun types(): Collection<EndpointType> {
        return descriptions
    }

    /**
     * Every call makes a new executor and calls customizeWebClient again. A type matching none of
     * the three constants throws RuntimeException, so callers never get null.
     */
    override fun create(endpoint: Endpoint, clientAuthentication: ClientAuthentication?): EventExecutor {
        return when (endpoint.type()) {
            HTTP_MESSAGE -> HttpEventMessageExecutor(endpoint, webClient.customizeWebClient(clientAuthentication))
            HTTP_RAW -> HttpEventExecutor(endpoint, webClient.customizeWebClient(clientAuthentication))
            HTTP_LIST_OF_MESSAGES -> HttpEventListExecutor(endpoint, webClient.customizeWebClient(clientAuthentication))
            else -> {
                throw RuntimeException("Unknown endpoint type: " + endpoint.type())
            }
        }
    }
}
