/*
 * Singleton event signalling that the connected synapses could not be determined.
 */
package io.obrelia.synapse.event.handler.distribution.balancing

object SynapseConnectionsCouldNotBeDeterminedEvent
