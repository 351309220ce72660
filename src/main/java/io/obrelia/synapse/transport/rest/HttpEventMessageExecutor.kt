/*
 * Sends one event per POST as a JSON EventMessage built by the top-level asEventMessage, which
 * HttpEventListExecutor also uses for each list item. `execute` follows the same path as the raw
 * executor: deferred empty and multi-event checks, request building with endpoint options as extra
 * headers, and a status mapping through Mono.create. Event metadata travels inside the JSON body
 * instead of in headers.
 */
package io.obrelia.synapse.transport.rest

import io.obrelia.synapse.base.Endpoint
import io.obrelia.synapse.event.handler.Event
import io.obrelia.synapse.event.handler.EventExecutor
import io.obrelia.synapse.exception.ErrorCode
import io.obrelia.synapse.exception.MessagingException
import io.obrelia.synapse.exception.NonTransientException
import io.obrelia.synapse.model.EventMessage
import org.slf4j.LoggerFactory
import org.springframework.web.reactive.function.client.WebClient
import reactor.core.publisher.Mono
import java.lang.invoke.MethodHandles

class HttpEventMessageExecutor(private val endpoint: Endpoint, private val webClient: WebClient) : EventExecutor {

    /**
     * An instance field, so each executor creates its own logger; lookupClass here is this class.
     */
    val logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass())

    override fun execute(events: Collection<Event>): Mono<Void> {
        return Mono.defer {
            if (events.isEmpty()) {
                return@defer Mono.empty()
            }
            // Two or more events fail with NonTransientException before any request is built.
            if (events.size > 1) {
                return@defer Mono.error(
                    NonTransientException("Batching not supported for HTTP RAW endpoints")
                )
            }

            webClient
                .post()
                .uri(endpoint.url())
                .bodyValue(asEventMessage(events.first()))
                .header("content-type", "application/json")
                .apply { endpoint.options().forEach { (k, v) -> header(k, v)} }
                .exchangeToMono {
                    Mono.create { sink ->
                        when {
                            // A 5xx response fails as OTHER, any other error fails as
                            // INVALID_REQUEST, both retried, and all remaining statuses complete
                            // empty.
                            HttpUtils.serverError(it) ->
                                sink.error(
                                    MessagingException(
                                        ErrorCode.OTHER,
                                        "Event handler failed (%d): %s".format(it.statusCode().value(), endpoint)
                                    )
                                )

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

    override fun toString(): String {
        return endpoint.url()
    }
}

/**
 * Copies an event into a new EventMessage, with payloadType filling both name and payloadType.
 * Only the payload is transformed, through JsonUtils.asJson. Aggregate fields are copied even for
 * events with a blank aggregate type, unlike the raw executor, which omits those headers.
 */
fun asEventMessage(event: Event): EventMessage =
    EventMessage().apply {
        id = event.messageIdentifier()
        metaData = event.metaData()
        name = event.payloadType()
        payloadType = event.payloadType()
        payloadRevision = event.payloadRevision()
        payload = JsonUtils.asJson(event.payloadData())
        aggregateId = event.aggregateId()
        aggregateType = event.aggregateType()
        sequenceNumber = event.sequenceNumber()
        dateTime = event.timestamp()
        index = event.index()
    }
