/*
 * Handler sets keyed by Synapse instance id, searched in reverse to find a handler's instance.
 */
package io.obrelia.synapse

data class Topology(val synapseHandlerMapping: Map<String, Set<Handler>>) {
    private val reverseMapping:  Map<Handler, String> by lazy {
        // Built on first lookup; a handler listed under several ids keeps the last id iterated.
        synapseHandlerMapping.entries.flatMap { (k,v) -> v.map { it to k } }.associate { it }
    }
    fun findSynapse(handler: Handler): SynapseInstance? {
        return reverseMapping[handler]?.let { SynapseInstance(it) }
    }
}
