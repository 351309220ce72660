/*
 * Read-only view of one command: id, typed payload, metadata, priority and an optional routing
 * key.
 */
package io.obrelia.synapse.command.handler

interface CommandRequest {
    fun id(): String
    fun payloadData(): ByteArray
    fun payloadType(): String
    fun payloadRevision(): String?
    fun commandName(): String
    fun contentType(): String
    fun metaData(): Map<String, String>
    fun priority(): Int
    fun routingKey(): String?
}
