/*
 * Sends a query as a JSON QueryMessage in an HTTP POST and decodes the JSON reply into a
 * QueryResponseMessage. invoke serializes the message built by asQueryMessage and adds the
 * endpoint options as headers. On a non-2xx status it raises an error made by
 * JsonUtils.createError. SimpleQueryResponse exposes the decoded message through the QueryResponse
 * methods.
 */
package io.obrelia.synapse.transport.rest

import io.obrelia.synapse.base.Endpoint
import io.obrelia.synapse.exception.ErrorCode
import io.obrelia.synapse.model.QueryMessage
import io.obrelia.synapse.model.QueryResponseMessage
import io.obrelia.synapse.query.handler.QueryExecutor
import io.obrelia.synapse.query.handler.QueryRequest
import io.obrelia.synapse.query.handler.QueryResponse
import io.obrelia.synapse.transport.rest.JsonUtils.asBytes
import io.obrelia.synapse.transport.rest.JsonUtils.asJson
import kotlinx.coroutines.reactive.awaitSingle
import kotlinx.coroutines.reactor.awaitSingleOrNull
import org.springframework.web.reactive.function.client.WebClient
import org.springframework.web.reactive.function.client.awaitExchange
import org.springframework.web.reactive.function.client.bodyToMono
import java.util.UUID

class HttpQueryMessageExecutor(private val endpoint: Endpoint, private val webClient: WebClient) : QueryExecutor {

    override suspend fun invoke(queryRequest: QueryRequest): QueryResponse {
        return webClient.post()
            .uri(endpoint.url())
            .bodyValue(asQueryMessage(queryRequest))
            .header(HEADER_CONTENT_TYPE, "application/json")
            .apply {
                // Options come after the JSON content type, and header() adds a value, so an
                // option using a name already set adds a value beside it rather than overriding
                // it.
                endpoint.options().forEach { (k, v) -> header(k, v) }
            }
            //It is possible to provide your own Authorization header via the endpoint options
            .awaitExchange {
                // The body is read as text only on failure; an empty 404 reply gives "404
                // NOT_FOUND" as the error text.
                if (!it.statusCode().is2xxSuccessful) {
                    val errorBody = it.bodyToMono<String>().awaitSingleOrNull()
                    val stringBody = errorBody ?: it.statusCode().toString()
                    throw JsonUtils.createError(stringBody, ErrorCode.INVALID_REQUEST)
                }
                // awaitSingle fails when a successful reply has no body, so an empty 2xx response
                // raises an exception instead of giving an empty result.
                val body = it.bodyToMono<QueryResponseMessage>().awaitSingle()
                return@awaitExchange SimpleQueryResponse(body)
            }
    }

    override fun toString(): String {
        return endpoint.url()
    }

    private inner class SimpleQueryResponse(val body: QueryResponseMessage) : QueryResponse {
        /**
         * A missing id in the reply is replaced by a random UUID, made once per response so
         * repeated id() calls agree.
         */
        val id = body.id ?: UUID.randomUUID().toString()

        override fun id(): String {
            return id
        }

        override fun payloadData(): ByteArray {
            return body.payload.asBytes()
        }

        override fun payloadType(): String {
            // A missing payload type becomes "", while payloadRevision below can still be null.
            return body.payloadType ?: ""
        }

        override fun payloadRevision(): String? {
            return body.payloadRevision
        }

        override fun contentType(): String {
            return "application/json"
        }

        override fun metaData(): Map<String, String> {
            return body.metaData ?: emptyMap()
        }
    }

    /**
     * Copies the request's id, metadata, name and payload type into a new QueryMessage; the raw
     * payload bytes are turned into JSON through asJson.
     */
    private fun asQueryMessage(queryRequest: QueryRequest) =
        QueryMessage().apply {
            id = queryRequest.id()
            metaData = queryRequest.metaData()
            payload = queryRequest.payloadData().asJson()
            payloadType = queryRequest.payloadType()
            name = queryRequest.queryName()
        }
}
