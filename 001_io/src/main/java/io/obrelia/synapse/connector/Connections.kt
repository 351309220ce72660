/*
 * Extends the connection factory to connect to a context and wrap the connection so its idleness
 * can be checked.
 */
package io.obrelia.synapse.connector

import io.obrelia.axonserver.connector.AxonServerConnection
import io.obrelia.axonserver.connector.AxonServerConnectionFactory

fun AxonServerConnectionFactory.synapseConnect(context: String, inactivityTimeout: Long): SynapseAxonServerConnection {
    val connection = this.connect(context)
    return SynapseAxonServerConnection(connection, inactivityTimeout)
}
