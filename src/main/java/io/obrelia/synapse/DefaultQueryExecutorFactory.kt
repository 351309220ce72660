/*
 * Builds query executors by handing each endpoint to the QueryExecutors provider registered for
 * its type. At construction, each provider is indexed under the name of every type it declares.
 * create and exists then look up the endpoint type string in that index.
 */
package io.obrelia.synapse

import io.obrelia.synapse.base.ClientAuthentication
import io.obrelia.synapse.base.Endpoint
import io.obrelia.synapse.query.handler.QueryExecutor
import org.springframework.stereotype.Component

@Component
class DefaultQueryExecutorFactory(private val executors: Collection<QueryExecutors>): QueryExecutorFactory {

    private val executorsMap: MutableMap<String, QueryExecutors> = mutableMapOf()
    init {
        executors.forEach {
                queryExecutors -> queryExecutors.types().forEach {
            // A type name declared by several providers maps to the last one in the injected
            // collection.
            type -> executorsMap[type.name] = queryExecutors
        }
        }
    }

    override fun create(
        endpoint: Endpoint, clientAuthentication: ClientAuthentication?
    ): QueryExecutor {
        val executors = executorsMap[endpoint.type()]
        if(executors != null) {
            val executor = executors.create(endpoint, clientAuthentication)
            if(executor != null) {
                return executor
            }
        }

        // Reached when no provider is indexed under the endpoint's type string.
        throw RuntimeException("Unknown endpoint type: ${endpoint.type()}")
    }

    override fun endpointTypes(): Collection<EndpointType> {
        // distinct relies on data class equality, so one name with two descriptions is listed
        // twice.
        return executors.flatMap { it.types() }.distinct()
    }

    override fun exists(endpointType: String): Boolean {
        return executorsMap.containsKey(endpointType)
    }
}
