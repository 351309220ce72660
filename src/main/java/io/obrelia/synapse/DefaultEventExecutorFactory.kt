/*
 * Picks the EventExecutors provider for an endpoint by its type name and asks it for an
 * EventExecutor, from a map filled once at construction.
 */
package io.obrelia.synapse

import io.obrelia.synapse.base.ClientAuthentication
import io.obrelia.synapse.base.Endpoint
import io.obrelia.synapse.event.handler.EventExecutor
import org.springframework.stereotype.Component

@Component
class DefaultEventExecutorFactory(private val executors: Collection<EventExecutors>): EventExecutorFactory {
    private val executorsMap: MutableMap<String, EventExecutors> = LinkedHashMap()

    init {
        // Duplicate type names keep the last provider seen in the injected collection.
        executors.forEach(){ executor ->
            executor.types().forEach() { type ->
                executorsMap[type.name] = executor
            }
        }
    }

    override fun create(endpoint: Endpoint, clientAuthentication: ClientAuthentication?): EventExecutor {
        val executors = executorsMap[endpoint.type()]
        // Unknown types end in an exception instead of null.
        return executors?.create(endpoint, clientAuthentication)
            ?: throw RuntimeException("Unknown endpoint type: ${endpoint.type()}")
    }

    override fun endpointTypes(): Collection<EndpointType> {
        // distinct merges types reported by several providers into one entry.
        return executors.map { it.types() }.flatten().distinct()
    }

    override fun exists(endpointType: String): Boolean {
        return executorsMap.containsKey(endpointType)
    }
}
