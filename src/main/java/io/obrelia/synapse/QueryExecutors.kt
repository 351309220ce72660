/*
 * Provider contract: declares the endpoint types it serves and builds a query executor for a
 * matching endpoint.
 */
package io.obrelia.synapse

import io.obrelia.synapse.base.ClientAuthentication
import io.obrelia.synapse.base.Endpoint
import io.obrelia.synapse.query.handler.QueryExecutor

interface QueryExecutors {
    fun types(): Collection<EndpointType>
    fun create(
        endpoint: Endpoint, clientAuthentication: ClientAuthentication?
    ): QueryExecutor
}
