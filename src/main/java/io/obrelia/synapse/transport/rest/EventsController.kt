/*
 * Accepts events over HTTP in three forms and hands them to the event dispatcher: a raw body with
 * event details in headers, one JSON event message, or a JSON list of messages. Each endpoint maps
 * its body to an HttpEventRequest or a ListOfHttpEventRequests and passes it through
 * withTokenIfAuthIsEnabled. It then calls a send overload, which publishes inside dispatch metrics
 * tagged with the context. The endpoint answers 200 with no body once that publish completes.
 * HttpEventRequest fills in defaults for a missing id, time or aggregate, so the dispatcher always
 * gets an id and a timestamp.
 */
package io.obrelia.synapse.transport.rest

import io.obrelia.synapse.IdentifierFactory
import io.obrelia.synapse.METRIC_EVENTS_DISPATCH
import io.obrelia.synapse.METRIC_TAG_CONTEXT
import io.obrelia.synapse.api.EventsApi
import io.obrelia.synapse.config.SynapseProperties
import io.obrelia.synapse.event.dispatcher.Aggregate
import io.obrelia.synapse.event.dispatcher.Contextful
import io.obrelia.synapse.event.dispatcher.EventDispatcher
import io.obrelia.synapse.event.dispatcher.EventRequest
import io.obrelia.synapse.event.dispatcher.ListOfEventRequests
import io.obrelia.synapse.model.EventMessage
import io.obrelia.synapse.model.ListOfPublishableEventMessages
import io.obrelia.synapse.model.PublishableEventMessage
import io.obrelia.synapse.security.withTokenIfAuthIsEnabled
import io.obrelia.synapse.transport.rest.HttpUtils.deriveContentType
import io.obrelia.synapse.transport.rest.HttpUtils.header
import io.obrelia.synapse.transport.rest.JsonUtils.asBytes
import io.obrelia.synapse.transport.rest.JsonUtils.resource
import io.swagger.v3.oas.annotations.Parameter
import java.time.Instant
import java.time.OffsetDateTime
import org.springframework.core.io.ByteArrayResource
import org.springframework.core.io.Resource
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.server.ServerWebExchange
import reactor.core.publisher.Mono

@CrossOrigin
@RestController
open class EventsController(private val eventDispatcher: EventDispatcher, private val identifierFactory: IdentifierFactory, private val synapseProperties: SynapseProperties) : EventsApi {
    /**
     * The body is passed on as an opaque resource and is never parsed. Its content type comes from
     * the Content-Type header and falls back to application/octet-stream. The id is null, so one
     * is generated, and metadata is empty. Because then() waits only for completion, an empty body
     * Mono skips every step and still yields 200.
     */
    override fun publishEvent(
        context: String,
        eventName: String,
        obreLiaPayloadRevision: String?,
        obreLiaAggregateId: String?,
        obreLiaAggregateType: String?,
        obreLiaSequenceNumber: Long?,
        obreLiaDateTime: OffsetDateTime?,
        body: Mono<Resource>,
        exchange: ServerWebExchange,
    ): Mono<ResponseEntity<Void>> = body.map { resource ->
        HttpEventRequest(
            context = context,
            eventName = eventName,
            payloadRevision = obreLiaPayloadRevision,
            aggregateId = obreLiaAggregateId,
            aggregateType = obreLiaAggregateType,
            aggregateSequenceNumber = obreLiaSequenceNumber,
            obreLiaDateTime = obreLiaDateTime,
            contentType = extractContentType(exchange),
            resource = resource,
            metaData = emptyMap(),
            id = null
        )
    }
        .flatMap { request -> request.withTokenIfAuthIsEnabled(synapseProperties) }
        .flatMap(::send)
        .then(Mono.just(ResponseEntity.ok().build()))

    /**
     * Unlike publishEvent, the content type here is worked out from the payload bytes rather than
     * taken from the request header.
     */
    @PostMapping(value = ["/v1/contexts/{context}/events"], consumes = ["application/json"], produces = ["application/json"])
    override fun publishEventMessage(
        obreLiaContext: String,
        eventMessage: Mono<PublishableEventMessage>,
        exchange: ServerWebExchange,
    ): Mono<ResponseEntity<Void>> =
        eventMessage.map { asHttpEventRequest(it, obreLiaContext) }
            .flatMap { request -> request.withTokenIfAuthIsEnabled(synapseProperties) }
            .flatMap(::send)
            .then(Mono.just(ResponseEntity.ok().build()))

    /**
     * Spring sends requests whose content type is CONTENT_TYPE_EVENT_LIST here and not to
     * publishEventMessage. The body is optional, so a missing body completes with 200 without
     * publishing anything. A present list is dispatched in one publish call under one token.
     */
    @PostMapping(value = ["/v1/contexts/{context}/events"], consumes = [CONTENT_TYPE_EVENT_LIST], produces = ["application/json"])
    fun publishEventMessages(
        @Parameter(name = "context", description = "Context name", required = true) @PathVariable("context") obreLiaContext: String,
        @Parameter(name = "EventMessage") @RequestBody(required = false) eventMessages: Mono<ListOfPublishableEventMessages>,
        @Parameter(hidden = true) exchange: ServerWebExchange
    ): Mono<ResponseEntity<Void>> =
        eventMessages.map { ListOfHttpEventRequests(it, obreLiaContext) }
            .flatMap { request -> request.withTokenIfAuthIsEnabled(synapseProperties) }
            .flatMap(::send)
            .then(Mono.just(ResponseEntity.ok().build()))

    /**
     * flatMap(::send) picks between the two send overloads by the element type of the Mono it is
     * called on.
     */
    private fun send(request: HttpEventRequest) = request.measuredWithContext {
        eventDispatcher.publish(request = request)
    }

    private fun send(request: ListOfHttpEventRequests) = request.measuredWithContext {
        eventDispatcher.publish(requests = request)
    }

    /**
     * The default only applies when the header is absent, so a client that omits Content-Type gets
     * its payload treated as octet-stream.
     */
    private fun extractContentType(exchange: ServerWebExchange) = header(exchange, HEADER_CONTENT_TYPE, MediaType.APPLICATION_OCTET_STREAM_VALUE)

    /**
     * This is an inner class so it can reach the controller's asHttpEventRequest. All items are
     * converted eagerly at construction. Each item is built with the context given at that moment.
     */
    inner class ListOfHttpEventRequests(listOfEventMessages: ListOfPublishableEventMessages, var context: String) : ListOfEventRequests {
        // There is one token for the whole list, set on the wrapper rather than on each item.
        override var authenticationToken: String? = null
        private val listOfHttpEventRequests = listOfEventMessages.items.map { asHttpEventRequest(it, context) }

        override fun context(): String = context

        override fun requests(): Iterable<EventRequest> = listOfHttpEventRequests
    }

    /**
     * The payload is serialised once. The same bytes drive content-type detection and become the
     * resource, so the two always match.
     */
    private fun asHttpEventRequest(it: PublishableEventMessage, context: String): HttpEventRequest {
        val content = it.payload.asBytes()
        val contentType = deriveContentType(content)
        return HttpEventRequest(
            context = context,
            eventName = it.name,
            payloadRevision = it.payloadRevision,
            aggregateId = it.aggregateId,
            aggregateType = it.aggregateType,
            aggregateSequenceNumber = it.sequenceNumber,
            obreLiaDateTime = it.dateTime,
            contentType = contentType,
            resource = ByteArrayResource(content),
            metaData = it.metaData,
            id = it.id
        )
    }

    /**
     * This is an inner class so its id default can call the controller's identifierFactory. The
     * aggregate and time arguments are plain constructor parameters. They are folded into the
     * aggregate and timestamp fields below.
     */
    private inner class HttpEventRequest(
        private val context: String,
        private val eventName: String,
        private val payloadRevision: String?,
        aggregateId: String?,
        aggregateType: String?,
        aggregateSequenceNumber: Long?,
        obreLiaDateTime: OffsetDateTime?,
        private val contentType: String,
        private val resource: Resource,
        private val metaData: Map<String, String>?,
        id: String?,
    ) : EventRequest {

        override var authenticationToken: String? = null
        /**
         * Builds a request from an EventMessage with an explicit content type. The payload is
         * turned into a resource via resource() instead of ByteArrayResource.
         */
        constructor(context: String, contentType: String, eventMessage: EventMessage) : this(
            context = context,
            eventName = eventMessage.name,
            payloadRevision = eventMessage.payloadRevision,
            aggregateId = eventMessage.aggregateId,
            aggregateType = eventMessage.aggregateType,
            aggregateSequenceNumber = eventMessage.sequenceNumber,
            obreLiaDateTime = eventMessage.dateTime,
            contentType = contentType,
            resource = eventMessage.payload.resource(),
            metaData = eventMessage.metaData,
            id = eventMessage.id
        )

        /**
         * A caller-supplied id is kept as-is. For example, id "e-1" stays "e-1", while null gets a
         * fresh value from identifierFactory.
         */
        private val id = id ?: identifierFactory()
        /**
         * An aggregate exists only when an aggregate id is given. A missing type becomes "" and a
         * missing sequence number becomes 0. For example, aggregateId "order-1" alone gives type
         * "" and sequence 0. A type or sequence number sent without an id is dropped.
         */
        private val aggregate: Aggregate? = aggregateId?.let {
            object : Aggregate {
                override fun identifier(): String = aggregateId

                override fun type(): String = aggregateType ?: ""

                override fun sequenceNumber(): Long = aggregateSequenceNumber ?: 0
            }
        }
        /**
         * With no date given, the time is taken once when the request object is built, so repeated
         * timestamp() calls return the same instant.
         */
        private val timestamp: Instant = obreLiaDateTime?.toInstant() ?: Instant.now()
        override fun payloadData(): Resource = resource
        override fun payloadType(): String = eventName
        override fun context(): String = context
        override fun payloadRevision(): String? = payloadRevision

        override fun aggregate(): Aggregate? = aggregate

        override fun timestamp(): Instant = timestamp
        override fun id(): String = id

        override fun metaData(): Map<String, String>? = metaData

    }
}

// Records dispatch metrics, tagged with the request's context.
private fun Contextful.measuredWithContext(block: () -> Mono<Void>): Mono<Void> = block()
    .name(METRIC_EVENTS_DISPATCH)
    .tag(METRIC_TAG_CONTEXT, context())
    .metrics()
