package io.obrelia.synapse.event.handler.distribution.balancing

/**
 * The id of a Synapse instance, as SynapseInstance holds it.
 */
typealias SynapseId = String
