/*
 * Turns a single event into one HTTP POST through a reactive WebClient and maps the response
 * status to either empty completion or a MessagingException. `execute` first checks the collection
 * size. It then builds the request with fixed metadata headers, adds the aggregate headers only
 * for domain events, and appends the endpoint's own options last. Finally it exchanges and
 * inspects the status. Nothing is sent until the returned Mono is subscribed.
 */
package io.obrelia.synapse.transport.rest

import io.obrelia.synapse.base.Endpoint
import io.obrelia.synapse.event.handler.Event
import io.obrelia.synapse.event.handler.EventExecutor
import io.obrelia.synapse.exception.ErrorCode
import io.obrelia.synapse.exception.MessagingException
import io.obrelia.synapse.exception.NonTransientException
import org.slf4j.LoggerFactory
import org.springframework.http.MediaType
import org.springframework.web.reactive.function.client.WebClient
import reactor.core.publisher.Mono
import java.lang.invoke.MethodHandles
import java.time.format.DateTimeFormatter

/**
 * Sends one event per POST with the raw payload as the body and event metadata carried in
 * "ObreLia-" headers.
 */
class HttpEventExecutor(
    private val endpoint: Endpoint,
    private val webClient: WebClient,
) : EventExecutor {

    companion object {
        val logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass())
    }

    /**
     * An empty collection completes with no request, and two or more events fail with
     * NonTransientException before any HTTP call, so only a one-element collection reaches the
     * network.
     */
    override fun execute(events: Collection<Event>): Mono<Void> {
        // The defer supplier runs once per subscription, so each re-subscription repeats the
        // checks and builds a fresh request.
        return Mono.defer {
            if (events.isEmpty()) {
                return@defer Mono.empty()
            }
            if (events.size > 1) {
                return@defer Mono.error(
                    NonTransientException("Batching not supported for HTTP RAW endpoints")
                )
            }
            val event = events.first()
            // MediaType.valueOf throws on a content type it cannot parse; because this runs inside
            // defer, that surfaces as an error signal from the Mono, not as an exception out of
            // execute.
            val request = webClient
                .post()
                .uri(endpoint.url())
                .contentType(MediaType.valueOf(event.contentType()))
                .bodyValue(event.payloadData())
                .header(HEADER_MESSAGE_ID, event.messageIdentifier())
                .header(HEADER_EVENT_NAME, event.payloadType())
                .header(HEADER_DATE_TIME, event.timestamp().format(DateTimeFormatter.ISO_DATE_TIME))
                .header(HEADER_INDEX, event.index().toString())
                .header(HEADER_PAYLOAD_REVISION, event.payloadRevision())
            // The result of these header calls is not kept, so this relies on header adding to the
            // same request spec; an aggregate type that is empty or only whitespace skips all
            // three aggregate headers.
            if (isDomainEvent(event)) {
                request.header(HEADER_AGGREGATE_ID, event.aggregateId())
                    .header(HEADER_AGGREGATE_TYPE, event.aggregateType())
                    .header(HEADER_SEQUENCE_NUMBER, event.sequenceNumber().toString())
            }
            // Options are added after the metadata headers, so an option with the same name as one
            // of them adds a second value to that header instead of replacing it.
            endpoint.options().forEach { option ->
                request.header(option.key, option.value)
            }
            // The sink must get exactly one of error or success; the else branch calls success
            // with no value, so the returned Mono simply completes.
            request.exchangeToMono {
                Mono.create { sink ->
                    when {
                        // A 5xx response fails with MessagingException OTHER, and any other error
                        // fails with MessagingException INVALID_REQUEST; both are retried.
                        HttpUtils.serverError(it) -> {
                                sink.error(
                                    MessagingException(ErrorCode.OTHER, "Event handler failed (%d): %s".format(it.statusCode().value(), endpoint))
                                )
                            }
                            
                        HttpUtils.otherError(it) -> {
                            logger.info(
                                "Endpoint: {} returned error {}",
                                endpoint,
                                it.statusCode(),
                            )
                            sink.error(
                                MessagingException(
                                        ErrorCode.INVALID_REQUEST,
                                        "Event handler failed: " + it.statusCode()
                                    )
                                )
                            }

                        else -> sink.success()
                    }
                }
            }
        }
    }

    /**
     * Blank means empty or whitespace-only, so a type of spaces counts as non-domain.
     */
    private fun isDomainEvent(event: Event): Boolean = !event.aggregateType().isBlank()

    /**
     * Identifies the executor by its endpoint URL only, so two executors for the same URL print
     * the same.
     */
    override fun toString(): String {
        return endpoint.url()
    }
}
