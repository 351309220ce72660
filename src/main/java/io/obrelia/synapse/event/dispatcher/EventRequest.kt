/*
 * A single event to publish: payload as a resource, with optional type, revision, aggregate,
 * timestamp and metadata.
 */
package io.obrelia.synapse.event.dispatcher

import org.springframework.core.io.Resource
import java.time.Instant

interface EventRequest : Contextful, AuthenticableRequest {

    fun id(): String

    fun payloadData(): Resource

    fun payloadType(): String?

    fun payloadRevision(): String?

    fun aggregate(): Aggregate?

    fun timestamp(): Instant?

    fun metaData(): Map<String, String>?

}
