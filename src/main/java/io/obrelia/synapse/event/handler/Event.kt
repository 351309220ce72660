/*
 * A stored event as handed to handlers: payload bytes, type and content type, index, aggregate
 * data, metadata and timestamp.
 */
package io.obrelia.synapse.event.handler

import java.time.OffsetDateTime

interface Event {
    fun messageIdentifier(): String
    fun payloadData(): ByteArray
    fun payloadType(): String
    fun payloadRevision(): String?
    fun contentType(): String
    fun index(): Long
    fun aggregateId(): String
    fun aggregateType(): String
    fun sequenceNumber(): Long
    fun metaData(): Map<String, String>
    fun timestamp(): OffsetDateTime
}
