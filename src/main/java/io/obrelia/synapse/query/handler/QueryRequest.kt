/*
 * Read-only view of an incoming query: its id, payload bytes with type and optional revision,
 * query name, content type and string metadata.
 */
package io.obrelia.synapse.query.handler

interface QueryRequest {
    fun id(): String
    fun payloadData(): ByteArray
    fun payloadType(): String
    fun payloadRevision(): String?
    fun queryName(): String
    fun contentType(): String
    fun metaData(): Map<String, String>

}
