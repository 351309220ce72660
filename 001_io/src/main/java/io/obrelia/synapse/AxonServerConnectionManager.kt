/*
 * Hands out Axon Server channels for a given client identification, one method per channel kind.
 * Only the admin channel is obtained without an identification, so it is not tied to any client.
 */
package io.obrelia.synapse

import io.obrelia.axonserver.connector.admin.AdminChannel
import io.obrelia.axonserver.connector.command.CommandChannel
import io.obrelia.axonserver.connector.control.ControlChannel
import io.obrelia.axonserver.connector.event.EventChannel
import io.obrelia.axonserver.connector.query.QueryChannel

interface AxonServerConnectionManager {
    fun controlChannel(clientIdentification: ClientIdentification): ControlChannel
    fun commandChannel(clientIdentification: ClientIdentification): CommandChannel
    fun queryChannel(clientIdentification: ClientIdentification): QueryChannel
    fun eventChannel(clientIdentification: ClientIdentification): EventChannel
    fun adminChannel(): AdminChannel
}
