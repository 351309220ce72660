/*
 * Provider contract: declares the endpoint types it serves and builds an event executor for a
 * matching endpoint.
 */
package io.obrelia.synapse

import io.obrelia.synapse.base.ClientAuthentication
import io.obrelia.synapse.base.Endpoint
import io.obrelia.synapse.event.handler.EventExecutor

interface EventExecutors {
    fun types(): Collection<EndpointType>
    fun create(
        endpoint: Endpoint, clientAuthentication: ClientAuthentication?
    ): EventExecutor
}
