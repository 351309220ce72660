package io.obrelia.synapse.event.handler.distribution.balancing

/**
 * Event indicating that the Axon Applications connected to this Synapse could not be determined.
 */
object ApplicationConnectionsCouldNotBeDeterminedEvent
