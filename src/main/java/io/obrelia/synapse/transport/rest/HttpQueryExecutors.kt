/*
 * Offers two HTTP endpoint types and builds the matching executor for an endpoint. The raw type
 * sends the payload as the body, and the message type wraps it in JSON. Each executor gets the
 * shared WebClient after customizeWebClient has applied the given client authentication.
 */
package io.obrelia.synapse.transport.rest

import io.obrelia.synapse.EndpointType
import io.obrelia.synapse.QueryExecutors
import io.obrelia.synapse.base.ClientAuthentication
import io.obrelia.synapse.base.Endpoint
import io.obrelia.synapse.query.handler.QueryExecutor
import io.obrelia.synapse.security.customizeWebClient
import org.springframework.stereotype.Component
import org.springframework.web.reactive.function.client.WebClient

@Component
class HttpQueryExecutors(private val webClient: WebClient) : QueryExecutors {

    private val descriptions = listOf(
        EndpointType(HTTP_RAW, "Payload as message content"),
        EndpointType(HTTP_MESSAGE, "Payload wrapped inside a JSON message"),
    )

    override fun types(): Collection<EndpointType> {
        return descriptions
    }

    /**
     * Any type other than the two listed fails here with a RuntimeException naming it;
     * clientAuthentication may be null and is passed on to customizeWebClient as is.
     */
    override fun create(endpoint: Endpoint, clientAuthentication: ClientAuthentication?): QueryExecutor {
        return when (endpoint.type()) {
            HTTP_RAW -> HttpQueryExecutor(endpoint, webClient.customizeWebClient(clientAuthentication))
            HTTP_MESSAGE -> HttpQueryMessageExecutor(endpoint, webClient.customizeWebClient(clientAuthentication))
            else -> throw RuntimeException("Unknown endpoint type: ${endpoint.type()}")
        }
    }

}
