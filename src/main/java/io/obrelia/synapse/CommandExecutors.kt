/*
 * Supplies CommandExecutors for the endpoint types it reports, so a factory can route each
 * endpoint to a provider by type.
 */
package io.obrelia.synapse

import io.obrelia.synapse.base.ClientAuthentication
import io.obrelia.synapse.base.Endpoint
import io.obrelia.synapse.command.handler.CommandExecutor

interface CommandExecutors {
    fun types(): Collection<EndpointType>
    fun create(endpoint: Endpoint, clientAuthentication: ClientAuthentication?): CommandExecutor
}
