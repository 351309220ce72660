/*
 * Turns HTTP query calls into QueryRequest objects and passes them to QueryDispatcher. The query
 * entry point takes a raw body, with routing data in parameters and headers, and replies with the
 * raw result bytes. The queryMessage entry point takes a JSON QueryMessage and replies with a
 * QueryResponseMessage. Both go through dispatchQuery, which fills in defaults and attaches a
 * token when authentication is enabled before the dispatcher is called.
 */
package io.obrelia.synapse.transport.rest

import io.obrelia.synapse.METRIC_QUERYS_DISPATCH
import io.obrelia.synapse.METRIC_TAG_CONTEXT
import io.obrelia.synapse.METRIC_TAG_QUERY_NAME
import io.obrelia.synapse.api.QueriesApi
import io.obrelia.synapse.config.SynapseProperties
import io.obrelia.synapse.model.QueryMessage
import io.obrelia.synapse.model.QueryResponseMessage
import io.obrelia.synapse.query.QueryResponseCardinality
import io.obrelia.synapse.query.dispatcher.QueryDispatcher
import io.obrelia.synapse.query.dispatcher.QueryRequest
import io.obrelia.synapse.query.dispatcher.QueryResponse
import io.obrelia.synapse.security.withTokenIfAuthIsEnabled
import java.util.UUID
import org.springframework.core.io.ByteArrayResource
import org.springframework.core.io.Resource
import org.springframework.http.HttpHeaders
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.server.ServerWebExchange
import reactor.core.publisher.Mono

@CrossOrigin
@RestController
class QueriesController(
    private val queryDispatcher: QueryDispatcher,
    private val synapseProperties: SynapseProperties
) : QueriesApi {

    override fun query(
        context: String,
        queryName: String,
        obreLiaPayloadType: String?,
        obreLiaPayloadRevision: String?,
        obreLiaResponseType: String?,
        obreLiaResponseTypeEncoding: String?,
        responseCardinality: String?,
        obreLiaNumberOfResponders: Int?,
        body: Mono<Resource>,
        exchange: ServerWebExchange
    ): Mono<ResponseEntity<Resource>> {
        // The request is built only once the body has been emitted; if the body Mono completes
        // empty, nothing is dispatched.
        return body
            .flatMap { payload ->
                val mappedResponseCardinality = map(responseCardinality)
                // Falls back to application/octet-stream when the caller sends no Content-Type
                // header.
                val contentType = HttpUtils.header(exchange, HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_OCTET_STREAM_VALUE)
                val metaData = emptyMap<String, String>()

                // Passing a null id makes dispatchQuery generate a random UUID, and an omitted
                // responder count becomes 1.
                dispatchQuery(
                    context,
                    null,
                    queryName,
                    obreLiaPayloadType,
                    obreLiaPayloadRevision,
                    mappedResponseCardinality,
                    obreLiaResponseType,
                    obreLiaResponseTypeEncoding,
                    payload,
                    metaData,
                    contentType,
                    obreLiaNumberOfResponders ?: 1
                )
            }
            .map { response ->
                ResponseEntity.ok().header(HttpHeaders.CONTENT_TYPE, response.contentType())
                    .body(response.payloadData())
            }
    }

    override fun queryMessage(
        context: String,
        queryMessage: Mono<QueryMessage>,
        exchange: ServerWebExchange
    ): Mono<ResponseEntity<QueryResponseMessage>> {
        return dispatchQueryMessage(context, queryMessage)
            .map { ResponseEntity.ok(it) }
    }

    /**
     * The dispatch sequence is named and tagged with the context and query name, so Reactor
     * metrics are recorded per query.
     */
    private fun dispatchQueryMessage(
        context: String,
        queryMessage: Mono<QueryMessage>
    ): Mono<QueryResponseMessage> = queryMessage.flatMap { query ->
        val bytes: ByteArray = query.payload.asBytes()
        // Unlike query, the content type is derived from the payload bytes rather than read from a
        // request header.
        val contentType = HttpUtils.deriveContentType(bytes)

        // The message's own id is reused, and the responder count is fixed at 1.
        dispatchQuery(
            context, query.id, query.name,
            query.payloadType, query.payloadRevision,
            map(query.responseCardinality?.value), query.responseType, query.responseTypeEncoding,
            ByteArrayResource(bytes), query.metaData, contentType, 1
        )
            .map {
                // Converts the dispatcher's result back into message form, keeping its id, payload
                // type and metadata and rendering the payload bytes as JSON.
                QueryResponseMessage()
                    .payload(it.payloadData().asJson())
                    .id(it.id())
                    .payloadType(it.payloadType())
                    .metaData(it.metaData())
            }
            .name(METRIC_QUERYS_DISPATCH)
            .tag(METRIC_TAG_CONTEXT, context)
            .tag(METRIC_TAG_QUERY_NAME, query.name)
            .metrics()
    }

    /**
     * The request is passed to withTokenIfAuthIsEnabled first, and QueryDispatcher.query receives
     * whatever that step emits.
     */
    private fun dispatchQuery(
        context: String,
        id: String?,
        name: String,
        payloadType: String?,
        payloadRevision: String?,
        responseCardinality: QueryResponseCardinality,
        responseType: String?,
        responseTypeEncoding: String?,
        payload: Resource,
        metaData: Map<String, String>?,
        contentType: String,
        numberOfResponders: Int
    ): Mono<QueryResponse> {
        return Mono.just(object : QueryRequest {
            // The id is fixed when the request object is created, so every id() call returns the
            // same value, even when a UUID had to be generated.
            private val finalId = id ?: UUID.randomUUID().toString()
            override var authenticationToken: String? = null
            override fun name(): String = name
            override fun payloadData(): Resource = payload
            // With no explicit payload type, the query name is used; for example, a query named
            // "FindOrder" reports "FindOrder".
            override fun payloadType(): String = payloadType ?: name()
            override fun payloadRevision(): String? = payloadRevision
            override fun contentType(): String = contentType
            override fun responseCardinality(): QueryResponseCardinality = responseCardinality
            override fun responseType(): String? = responseType
            override fun responseTypeEncoding(): String? = responseTypeEncoding
            override fun context(): String = context
            override fun numberOfResponders(): Int = numberOfResponders
            override fun id(): String = finalId
            override fun metaData(): Map<String, String> = metaData ?: emptyMap()
        })
            .flatMap { it.withTokenIfAuthIsEnabled(synapseProperties) }
            .flatMap { queryDispatcher.query(it) }
    }

    /**
     * This is a case-sensitive match against the API model's MULTIPLE value, which is converted
     * into the internal enum. Null, empty or any other text, including a differently cased
     * spelling, gives SINGLE.
     */
    private fun map(responseCardinality: String?): QueryResponseCardinality =
        if (responseCardinality == io.obrelia.synapse.model.QueryResponseCardinality.MULTIPLE.value)
            QueryResponseCardinality.MULTIPLE
        else
            QueryResponseCardinality.SINGLE
}
