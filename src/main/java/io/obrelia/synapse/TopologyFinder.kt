/*
 * Supplies the current Topology of Synapse instances and their handlers.
 */
package io.obrelia.synapse

interface TopologyFinder {
    fun findTopology(): Topology
}
