/*
 * Provides extensions that open a context connection wrapped with idle tracking, and that make a
 * managed channel reconnect.
 */
package io.obrelia.synapse.connector

import io.obrelia.axonserver.connector.AxonServerConnectionFactory
import io.obrelia.axonserver.connector.impl.AxonServerManagedChannel

/**
 * inactivityTimeout is in milliseconds, because idle compares it against System.currentTimeMillis.
 */
fun AxonServerConnectionFactory.synapseConnect(context: String, inactivityTimeout: Long): SynapseAxonServerConnection {
    return DefaultSynapseAxonServerConnection(connect(context), inactivityTimeout)
}

/**
 * Called when a channel is in TRANSIENT_FAILURE, so that it reconnects instead of waiting.
 */
internal fun AxonServerManagedChannel.clearInternalActiveChannel() {
    requestReconnect()
}
