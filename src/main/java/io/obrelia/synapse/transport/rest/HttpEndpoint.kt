/*
 * Endpoint view over a URI, a type string and an optional list of options.
 */
package io.obrelia.synapse.transport.rest

import io.obrelia.synapse.base.Endpoint
import io.obrelia.synapse.model.EndpointOption
import java.net.URI

class HttpEndpoint(
    private val endpoint: URI,
    private val endpointType: String,
    private val endpointOptions: List<EndpointOption>?
) : Endpoint {

    override fun url(): String {
        return endpoint.toString()
    }

    override fun type(): String {
        return endpointType
    }

    /**
     * Builds a new map on each call. A null list gives an empty map, and a repeated key keeps its
     * last value.
     */
    override fun options(): Map<String, String> {
        val options = mutableMapOf<String, String>()
        endpointOptions?.forEach { options[it.getKey()] = it.getValue() }
        return options
    }
}
