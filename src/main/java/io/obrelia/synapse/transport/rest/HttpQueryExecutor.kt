/*
 * Sends a query to an HTTP endpoint with the request payload as the raw body and the query's name,
 * type, id and revision as headers. It then wraps the reply bytes and headers as a QueryResponse.
 * invoke builds a POST to endpoint.url() and adds the endpoint options as extra headers after the
 * fixed ones. It reads the whole reply body before it checks the status, so failures can report
 * that body. A non-2xx status becomes an error through JsonUtils.createError.
 * ByteArrayQueryResponse keeps the captured headers and reads payload type, revision and content
 * type from them on each call.
 */
package io.obrelia.synapse.transport.rest

import io.obrelia.synapse.base.Endpoint
import io.obrelia.synapse.exception.ErrorCode
import io.obrelia.synapse.query.handler.QueryExecutor
import io.obrelia.synapse.query.handler.QueryRequest
import io.obrelia.synapse.query.handler.QueryResponse
import kotlinx.coroutines.reactor.awaitSingleOrNull
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.http.HttpHeaders
import org.springframework.http.MediaType
import org.springframework.web.reactive.function.client.ClientResponse
import org.springframework.web.reactive.function.client.WebClient
import org.springframework.web.reactive.function.client.awaitExchange
import org.springframework.web.reactive.function.client.bodyToMono
import java.util.UUID

class HttpQueryExecutor(private val endpoint: Endpoint, private val webClient: WebClient) : QueryExecutor {
    companion object {
        val logger: Logger = LoggerFactory.getLogger(HttpQueryExecutor::class.java)
    }
    override suspend fun invoke(queryRequest: QueryRequest): QueryResponse {
        return webClient.post()
            .uri(endpoint.url())
            .contentType(MediaType.valueOf(queryRequest.contentType()))
            .bodyValue(queryRequest.payloadData())
            .header(HEADER_QUERY_NAME, queryRequest.queryName())
            .header(HEADER_PAYLOAD_TYPE, queryRequest.payloadType())
            .header(HEADER_MESSAGE_ID, queryRequest.id())
            .header(HEADER_PAYLOAD_REVISION, queryRequest.payloadRevision())
            .apply {
                // Options are applied after the fixed headers, and header() adds a value, so an
                // option with a name already set adds a second value instead of replacing it.
                endpoint.options().forEach { (k,v) ->
                    header(k,v)
                }
            }
            //It is possible to provide your own Authorization header via the endpoint options
            .awaitExchange {
                // The body is read once, before the status check, so the error path and the
                // success path share the same bytes; an empty reply yields null here.
                val bodyBytes = it.bodyToMono<ByteArray>().awaitSingleOrNull()
                if (!it.statusCode().is2xxSuccessful) {
                    // With no body, the status text stands in for the message, e.g. an empty 500
                    // reply gives "500 INTERNAL_SERVER_ERROR".
                    val stringBody = bodyBytes?.decodeToString() ?: it.statusCode().toString()
                    logger.info("{}: query failed: {}", endpoint.url(), it.statusCode())
                    if (logger.isDebugEnabled) {
                        logger.debug("{}: response body: {}", endpoint.url(), stringBody)
                    }
                    throw JsonUtils.createError(stringBody, ErrorCode.INVALID_REQUEST)
                }
                // A successful reply with no body still yields a response, holding a zero-length
                // array.
                return@awaitExchange ByteArrayQueryResponse(bodyBytes ?: ByteArray(0), it.headers())
            }
    }

    override fun toString(): String {
        return endpoint.url()
    }

    private inner class ByteArrayQueryResponse(val body: ByteArray, val headers: ClientResponse.Headers) : QueryResponse {
        /**
         * The id comes from the message-id reply header, with several values joined by commas;
         * without that header, a random UUID is made once here so id() stays stable.
         */
        private val id = if (headers.header(HEADER_MESSAGE_ID).isEmpty()) {
            UUID.randomUUID().toString()
        } else headers.header(HEADER_MESSAGE_ID).joinToString(",")

        override fun id(): String {
            return id
        }

        override fun payloadData(): ByteArray {
            return body
        }

        override fun payloadType(): String {
            // A missing header gives an empty list, so this returns "" rather than null.
            return headers.header(HEADER_PAYLOAD_TYPE).joinToString(",")
        }

        override fun payloadRevision(): String {
            return headers.header(HEADER_PAYLOAD_REVISION).joinToString(",")
        }

        override fun contentType(): String {
            return headers.header(HttpHeaders.CONTENT_TYPE).joinToString(",")
        }

        override fun metaData(): Map<String, String> {
            return emptyMap()
        }
    }
}
