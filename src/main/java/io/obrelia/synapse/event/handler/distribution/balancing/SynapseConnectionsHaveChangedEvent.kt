/*
 * Event carrying the sorted list of currently discovered synapse instances.
 */
package io.obrelia.synapse.event.handler.distribution.balancing

import io.obrelia.synapse.SynapseInstance

data class SynapseConnectionsHaveChangedEvent(val synapses: List<SynapseInstance>)
