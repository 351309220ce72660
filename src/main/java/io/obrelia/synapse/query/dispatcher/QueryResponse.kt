/*
 * One query answer: identifier, serialized payload with type and revision, content type and
 * metadata.
 */
package io.obrelia.synapse.query.dispatcher

import org.springframework.core.io.Resource

interface QueryResponse {

    fun id(): String

    fun payloadData(): Resource?

    fun contentType(): String

    fun metaData(): Map<String, String>

    fun payloadType(): String?

    fun payloadRevision(): String?
}
