/*
 * Builds a CommandExecutor for an endpoint, with optional client authentication, and reports which
 * endpoint types it can serve.
 */
package io.obrelia.synapse

import io.obrelia.synapse.base.ClientAuthentication
import io.obrelia.synapse.base.Endpoint
import io.obrelia.synapse.command.handler.CommandExecutor

interface CommandExecutorFactory {
    fun create(endpoint: Endpoint, clientAuthentication: ClientAuthentication?): CommandExecutor
    fun endpointTypes(): Collection<EndpointType>
    fun exists(endpointType: String): Boolean
}
