/*
 * Describes a query to dispatch: name, serialized payload with type and revision, expected
 * response cardinality, type and encoding, target context, responder count and metadata, together
 * with the caller's authentication.
 */
package io.obrelia.synapse.query.dispatcher

import io.obrelia.synapse.event.dispatcher.AuthenticableRequest
import io.obrelia.synapse.query.QueryResponseCardinality
import org.springframework.core.io.Resource

interface QueryRequest : AuthenticableRequest {

    fun id(): String

    fun name(): String

    fun payloadData(): Resource

    fun payloadType(): String

    fun payloadRevision(): String?

    fun responseCardinality(): QueryResponseCardinality

    fun responseType(): String?

    fun responseTypeEncoding(): String?

    fun contentType(): String

    fun context(): String

    fun numberOfResponders(): Int

    fun metaData(): Map<String, String>
}
