/*
 * Declares how to obtain an Axon Server connection and its control, command, query and event
 * channels for a given client identification. The admin channel is the only one requested without
 * a client identification.
 */
package io.obrelia.synapse

import io.obrelia.axonserver.connector.admin.AdminChannel
import io.obrelia.axonserver.connector.command.CommandChannel
import io.obrelia.axonserver.connector.control.ControlChannel
import io.obrelia.axonserver.connector.event.EventChannel
import io.obrelia.axonserver.connector.query.QueryChannel
import io.obrelia.synapse.connector.SynapseAxonServerConnection

interface AxonServerConnectionManager {
    fun synapseConnection(clientIdentification: ClientIdentification): SynapseAxonServerConnection
    fun controlChannel(clientIdentification: ClientIdentification): ControlChannel
    fun commandChannel(clientIdentification: ClientIdentification): CommandChannel
    fun queryChannel(clientIdentification: ClientIdentification): QueryChannel
    fun eventChannel(clientIdentification: ClientIdentification): EventChannel
    /**
     * Takes no ClientIdentification, so callers cannot pick the admin channel per context or
     * client through this method.
     */
    fun adminChannel(): AdminChannel
}
