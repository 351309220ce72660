/*
 * Adapts a gRPC event and its token to the Event interface that executors receive, using the token
 * as the index. A blank payload type becomes "not.set", a blank revision becomes null, and empty
 * data becomes the bytes of "No-Data".
 */
package io.obrelia.synapse.event.handler

import io.obrelia.synapse.utils.deriveContentType
import io.obrelia.synapse.utils.mapMetaData
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId

class EventWithToken(private val eventWithToken: io.obrelia.axonserver.grpc.event.EventWithToken) : Event {
    /**
     * The wrapped event, read once and used by every accessor.
     */
    private val event = eventWithToken.event

    override fun sequenceNumber(): Long {
        return event.aggregateSequenceNumber
    }

    override fun payloadType(): String {
        val payloadType: String = event.payload.type
        // Protobuf string getters return empty rather than null, so the blank check is what
        // catches an unset value.
        return if (payloadType.isNullOrBlank()) {
            "not.set"
        } else {
            payloadType
        }
    }

    override fun payloadRevision(): String? {
        val payloadRevision: String = event.payload.revision
        return if (payloadRevision.isNullOrBlank()) {
            null
        } else {
            payloadRevision
        }
    }

    override fun contentType(): String {
        // The content type is worked out by deriveContentType from the metadata map and the raw
        // payload bytes.
        return deriveContentType(event.metaDataMap, event.payload.data)
    }

    override fun index(): Long {
        return eventWithToken.token
    }

    override fun metaData(): Map<String, String> {
        return mapMetaData(event.metaDataMap)
    }

    override fun timestamp(): OffsetDateTime {
        // Epoch milliseconds are placed in the JVM's default zone, so the same instant gets a
        // different offset on hosts in different zones.
        return OffsetDateTime.ofInstant(Instant.ofEpochMilli(event.timestamp), ZoneId.systemDefault())
    }

    override fun aggregateId(): String {
        return event.aggregateIdentifier
    }

    override fun aggregateType(): String {
        return event.aggregateType
    }

    override fun messageIdentifier(): String {
        return event.messageIdentifier
    }

    override fun payloadData(): ByteArray {
        // A non-empty payload is copied out of the ByteString with toByteArray.
        return event.payload.data.takeIf { !it.isEmpty }?.toByteArray() ?: "No-Data".toByteArray()
    }

}
