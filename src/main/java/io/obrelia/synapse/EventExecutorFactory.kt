/*
 * Contract for building an event executor for an endpoint, with optional client authentication,
 * and for listing and checking supported endpoint type names.
 */
package io.obrelia.synapse

import io.obrelia.synapse.base.ClientAuthentication
import io.obrelia.synapse.base.Endpoint
import io.obrelia.synapse.event.handler.EventExecutor

interface EventExecutorFactory {
    fun create(endpoint: Endpoint, clientAuthentication: ClientAuthentication?): EventExecutor
    fun endpointTypes(): Collection<EndpointType>
    fun exists(endpointType: String): Boolean
}
