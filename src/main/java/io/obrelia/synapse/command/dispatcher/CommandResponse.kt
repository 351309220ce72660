/*
 * Command result: message id, content type, metadata and an optional typed, revisioned payload.
 */
package io.obrelia.synapse.command.dispatcher

import org.springframework.core.io.Resource

interface CommandResponse {

    fun payloadData(): Resource?

    fun contentType(): String

    fun metaData(): Map<String, String>

    fun id(): String

    fun payloadType(): String?
    fun payloadRevision(): String?
}
