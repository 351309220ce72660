/*
 * A Spring component that turns an Endpoint into an HTTP executor. `types()` advertises the two
 * supported kinds. `create` chooses the raw executor or the JSON-message executor from
 * `endpoint.type()`. Both get the shared WebClient after it has been customized with the given
 * client authentication.
 */
package io.obrelia.synapse.transport.rest

import io.obrelia.synapse.CommandExecutors
import io.obrelia.synapse.EndpointType
import io.obrelia.synapse.base.ClientAuthentication
import io.obrelia.synapse.base.Endpoint
import io.obrelia.synapse.command.handler.CommandExecutor
import io.obrelia.synapse.security.customizeWebClient
import org.springframework.stereotype.Component
import org.springframework.web.reactive.function.client.WebClient

@Component
class HttpCommandExecutors(
    private val webClient: WebClient
) : CommandExecutors {
    private val descriptions = listOf(
        EndpointType(HTTP_RAW, "Payload as message content"),
        EndpointType(HTTP_MESSAGE, "Payload wrapped inside a JSON message")
    )

    override fun types(): Collection<EndpointType> {
        return descriptions
    }

    override fun create(endpoint: Endpoint, clientAuthentication: ClientAuthentication?): CommandExecutor {
        // The type is matched by exact string equality. Any other value throws a RuntimeException
        // instead of returning null.
        return when (endpoint.type()) {
            HTTP_RAW -> HttpCommandExecutor(endpoint, customizeWebClient(webClient, clientAuthentication))
            HTTP_MESSAGE -> HttpCommandMessageExecutor(endpoint, customizeWebClient(webClient, clientAuthentication))
            else -> throw RuntimeException("Executor not found for ${endpoint.type()}")
        }
    }
}
