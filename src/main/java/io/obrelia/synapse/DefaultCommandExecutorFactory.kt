/*
 * Routes each endpoint to the CommandExecutors provider registered under its type name, using a
 * map built once from all injected providers.
 */
package io.obrelia.synapse

import io.obrelia.synapse.base.ClientAuthentication
import io.obrelia.synapse.base.Endpoint
import io.obrelia.synapse.command.handler.CommandExecutor
import org.springframework.stereotype.Component

@Component
class DefaultCommandExecutorFactory(private val executors: Collection<CommandExecutors>): CommandExecutorFactory {

    private val executorsMap: MutableMap<String, CommandExecutors> = LinkedHashMap()

    init {
        // When two providers report the same type name, the later one in the collection wins,
        // since its put overwrites the earlier entry.
        executors.forEach(){ executor ->
            executor.types().forEach() { type ->
                executorsMap[type.name] = executor
            }
        }
    }

    override fun create(endpoint: Endpoint, clientAuthentication: ClientAuthentication?):CommandExecutor {
        val executors = executorsMap[endpoint.type()]
        // A type with no provider throws rather than returning null.
        return executors?.create(endpoint, clientAuthentication)
            ?: throw RuntimeException("Unknown endpoint type: ${endpoint.type()}")
    }

    override fun endpointTypes(): Collection<EndpointType> {
        // Built from the providers, not the map, so a type reported twice appears once after
        // distinct.
        return executors.map { it.types() }.flatten().distinct()
    }

    override fun exists(endpointType: String): Boolean {
        return executorsMap.containsKey(endpointType)
    }
}
