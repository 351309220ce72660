/*
 * Read-only view of a query result, shaped like QueryRequest but without a query name.
 */
package io.obrelia.synapse.query.handler

interface QueryResponse {
    fun id(): String
    fun payloadData(): ByteArray
    fun payloadType(): String
    fun payloadRevision(): String?
    fun contentType(): String
    fun metaData(): Map<String, String>
}
