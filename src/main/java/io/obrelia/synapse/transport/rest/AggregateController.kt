/*
 * Serves the REST read of one aggregate's event history. Events streamed by AggregateReader for a
 * context and aggregate id are each turned into an EventMessage, gathered into a
 * ListOfEventMessages and returned with status 200.
 */
package io.obrelia.synapse.transport.rest

import io.obrelia.synapse.aggregate.AggregateReader
import io.obrelia.synapse.aggregate.DomainEvent
import io.obrelia.synapse.api.AggregateApi
import io.obrelia.synapse.model.EventMessage
import io.obrelia.synapse.model.ListOfEventMessages
import java.time.OffsetDateTime
import java.time.ZoneId
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.server.ServerWebExchange
import reactor.core.publisher.Mono

@RestController
class AggregateController(private val aggregateReader: AggregateReader) :
    AggregateApi {

    override fun readAggregateEvents(
        context: String,
        aggregateId: String,
        exchange: ServerWebExchange,
    ): Mono<ResponseEntity<ListOfEventMessages>> {
        // collectList holds the response until the stream completes; an aggregate with no events
        // still yields 200 with an empty list.
        return aggregateReader.aggregateEvents(context, aggregateId)
            .map { it.eventMessage() }
            .collectList()
            .map { ListOfEventMessages().items(it) }
            .map { ResponseEntity.ok(it) }
    }

    private fun DomainEvent.eventMessage(): EventMessage {
        return EventMessage().apply {
            aggregateId = aggregate().identifier()
            id = id()
            payload = payloadData().asJson()
            payloadType = payloadType()
            sequenceNumber = aggregate().sequenceNumber()
            aggregateType = aggregate().type()
            name = payloadType()
            // The offset comes from the host's default zone, so hosts set to different zones show
            // the same instant differently.
            dateTime = OffsetDateTime.ofInstant(timestamp(), ZoneId.systemDefault())
            metaData = metaData()
        }
    }

}
