/*
 * Describes one stored domain event by its id, context, serialized payload with type and optional
 * revision, owning aggregate, timestamp and string metadata.
 */
package io.obrelia.synapse.aggregate

import io.obrelia.synapse.event.dispatcher.Aggregate
import java.time.Instant
import org.springframework.core.io.Resource

interface DomainEvent {

    fun id(): String
    fun context(): String
    fun payloadData(): Resource
    fun payloadType(): String
    fun payloadRevision(): String?
    fun aggregate(): Aggregate
    fun timestamp(): Instant
    fun metaData(): Map<String, String>

}
