/*
 * An Axon Server connection that adds idle detection and one-shot callbacks for a connection
 * failure or for readiness.
 */
package io.obrelia.synapse.connector

import io.obrelia.axonserver.connector.AxonServerConnection

interface SynapseAxonServerConnection : AxonServerConnection {
    fun idle(): Boolean
    fun onNextConnectionException(block: (Exception) -> Unit)
    fun onNextConnection(block: () -> Unit)
}
