/*
 * Extensions and factories for Axon Server gRPC messages. The builder helpers fill a fresh
 * protobuf builder from a lambda. Metadata values are turned into strings, and processing
 * instructions are looked up by key with a fallback. Command routing key and priority both use the
 * overloaded lookups, which pick the String or Long variant from the default's type. Content type
 * comes from metadata first, then from sniffing the payload.
 */
package io.obrelia.synapse.utils

import com.google.protobuf.ByteString
import io.obrelia.axonserver.grpc.ErrorMessage
import io.obrelia.axonserver.grpc.MetaDataValue
import io.obrelia.axonserver.grpc.ProcessingInstruction
import io.obrelia.axonserver.grpc.ProcessingKey
import io.obrelia.axonserver.grpc.SerializedObject
import io.obrelia.axonserver.grpc.command.Command
import io.obrelia.axonserver.grpc.command.CommandResponse
import io.obrelia.axonserver.grpc.event.Event
import io.obrelia.axonserver.grpc.query.QueryRequest
import io.obrelia.axonserver.grpc.query.QueryResponse
import io.grpc.Status

/**
 * With no ROUTING_KEY instruction, the command's message identifier is the routing key.
 */
fun Command.routingKey(): String = processingInstruction( processingInstructionsList, ProcessingKey.ROUTING_KEY, messageIdentifier)
/**
 * The literal 0 takes the Long overload, so a command without a PRIORITY instruction gets priority
 * 0.
 */
fun Command.priority(): Long = processingInstruction(processingInstructionsList, ProcessingKey.PRIORITY, 0)

/**
 * Only the status codes are compared, so the description and cause of the status do not matter.
 */
fun Status.isUnimplemented(): Boolean = this.code == Status.UNIMPLEMENTED.code

fun MetaDataValue.asString(): String {
    // A null dataCase is treated as unset, and the unset case gives an empty string.
    return when(dataCase ?: MetaDataValue.DataCase.DATA_NOT_SET) {
        MetaDataValue.DataCase.TEXT_VALUE -> textValue
        MetaDataValue.DataCase.NUMBER_VALUE -> numberValue.toString()
        MetaDataValue.DataCase.BOOLEAN_VALUE -> booleanValue.toString()
        MetaDataValue.DataCase.DOUBLE_VALUE -> doubleValue.toString()
        // Bytes values are decoded as UTF-8 from the nested data field.
        MetaDataValue.DataCase.BYTES_VALUE -> bytesValue.data.toStringUtf8()
        MetaDataValue.DataCase.DATA_NOT_SET -> ""
    }
}

fun metadataTextValue(value: String): MetaDataValue = MetaDataValue.newBuilder().setTextValue(value).build()
fun metadataNumberValue(value: Long): MetaDataValue = MetaDataValue.newBuilder().setNumberValue(value).build()
/**
 * JvmName keeps this JVM signature apart from the top-level function, which compiles to the same
 * parameter list.
 */
@JvmName("textMetadataValue") fun String.metadataTextValue(): MetaDataValue = metadataTextValue(this)
@JvmName("numberMetadataValue") fun Long.metadataNumberValue(): MetaDataValue = metadataNumberValue(this)

/**
 * Fields the block does not set keep their protobuf defaults.
 */
fun grpcCommand(block: Command.Builder.() -> Unit): Command = Command.newBuilder().apply(block).build()
fun grpcCommandResponse(block: CommandResponse.Builder.() -> Unit): CommandResponse = CommandResponse.newBuilder().apply(block).build()
fun grpcQueryRequest(block: QueryRequest.Builder.() -> Unit): QueryRequest = QueryRequest.newBuilder().apply(block).build()
fun grpcQueryResponse(block: QueryResponse.Builder.() -> Unit): QueryResponse = QueryResponse.newBuilder().apply(block).build()
fun grpcEvent(block: Event.Builder.() -> Unit): Event = Event.newBuilder().apply(block).build()
fun grpcSerializedObject(block: SerializedObject.Builder.() -> Unit): SerializedObject = SerializedObject.newBuilder().apply(block).build()
fun grpcErrorMessage(block: ErrorMessage.Builder.() -> Unit): ErrorMessage = ErrorMessage.newBuilder().apply(block).build()

fun processingInstruction(processingKey: ProcessingKey, value: MetaDataValue): ProcessingInstruction = ProcessingInstruction.newBuilder().setKey(processingKey).setValue(value).build()
fun mapMetaData(metaDataMap: Map<String, MetaDataValue>): Map<String, String> = metaDataMap.mapValues { it.value.asString() }
@JvmName("mappedMetaData") fun Map<String, MetaDataValue>.mapMetaData(): Map<String, String> = mapMetaData(this)

fun processingInstruction(processingInstructionsList: List<ProcessingInstruction>, key: ProcessingKey, defaultValue: Long): Long {
    // Only the first matching instruction counts. For example, PRIORITY 5 followed by PRIORITY 9
    // yields 5. If the value holds another data case, protobuf returns 0 rather than the default.
    return processingInstructionsList.firstOrNull { it.key == key }?.value?.numberValue ?: defaultValue
}

fun processingInstruction(processingInstructionsList: List<ProcessingInstruction>, key: ProcessingKey, defaultValue: String): String {
    // A value holding a number instead of text yields protobuf's empty text default, not
    // defaultValue.
    return processingInstructionsList.firstOrNull { it.key == key }?.value?.textValue ?: defaultValue
}

// Uses the Content-Type metadata when present, otherwise guesses from the first payload byte.
fun deriveContentType(metaData: Map<String, MetaDataValue>, payload: ByteString): String {
    // With no metadata, a payload starting with { gives application/json, one starting with <
    // gives application/xml, and an empty payload gives text/plain.
    return metaData["Content-Type"]?.textValue ?: if (payload.isEmpty) "text/plain" else {
        when(payload.byteAt(0).toChar()) {
            '{', '[' -> "application/json"
            '<' -> "application/xml"
            else -> "application/octet-stream"
        }
    }
}
