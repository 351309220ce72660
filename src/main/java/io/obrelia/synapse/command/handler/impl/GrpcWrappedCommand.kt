/*
 * Adapts a gRPC Command to the CommandRequest interface and reads each value from the wrapped
 * message whenever it is asked for.
 */
package io.obrelia.synapse.command.handler.impl

import io.obrelia.axonserver.grpc.command.Command
import io.obrelia.synapse.command.handler.CommandRequest
import io.obrelia.synapse.utils.deriveContentType
import io.obrelia.synapse.utils.mapMetaData
import io.obrelia.synapse.utils.priority
import io.obrelia.synapse.utils.routingKey

internal class GrpcWrappedCommand(private val command: Command) : CommandRequest {

    override fun payloadData(): ByteArray = command.payload.data.toByteArray()

    override fun payloadType() = command.payload.type

    /**
     * A null or blank revision is reported as null.
     */
    override fun payloadRevision() = command.payload.revision.takeIf { !it.isNullOrBlank() }

    override fun commandName() = command.name

    /**
     * The content type is derived from the metadata map and the payload bytes.
     */
    override fun contentType() = deriveContentType(command.metaDataMap, command.payload.data)

    override fun id() = command.messageIdentifier

    override fun metaData() = mapMetaData(command.metaDataMap)

    override fun priority() = command.priority().toInt()

    /**
     * A blank routing key is reported as null.
     */
    override fun routingKey() = command.routingKey().takeIf { it.isNotBlank() }
}
