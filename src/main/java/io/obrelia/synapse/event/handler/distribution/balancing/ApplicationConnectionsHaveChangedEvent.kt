package io.obrelia.synapse.event.handler.distribution.balancing

/**
 * Event indicating a change in the Axon Applications (clients) connected to any Axon
 * Server to which this Synapse node is connected.
 */
object ApplicationConnectionsHaveChangedEvent
