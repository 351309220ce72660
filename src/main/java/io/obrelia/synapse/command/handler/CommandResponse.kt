/*
 * Read-only view of a command's result: id, typed payload and metadata.
 */
package io.obrelia.synapse.command.handler

interface CommandResponse {
    fun id(): String
    fun payloadData(): ByteArray
    fun payloadType(): String
    fun payloadRevision(): String?
    fun contentType(): String
    fun metaData(): Map<String, String>
}
