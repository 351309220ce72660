/*
 * Sends a whole collection of events as one POST whose JSON list body is built per event by the
 * top-level asEventMessage mapper. Unlike the single-event executors, it accepts any number of
 * events above zero. The status is mapped by throwing inside exchangeToMono; Reactor turns the
 * exception into an error signal, doOnError logs it, and then() drops the value.
 */
package io.obrelia.synapse.transport.rest

import io.obrelia.synapse.base.Endpoint
import io.obrelia.synapse.event.handler.Event
import io.obrelia.synapse.event.handler.EventExecutor
import io.obrelia.synapse.exception.ErrorCode
import io.obrelia.synapse.exception.MessagingException
import io.obrelia.synapse.model.ListOfEventMessages
import org.slf4j.LoggerFactory
import org.springframework.web.reactive.function.client.WebClient
import reactor.core.publisher.Mono
import java.lang.invoke.MethodHandles

class HttpEventListExecutor(private val endpoint: Endpoint, private val webClient: WebClient) : EventExecutor {

    companion object {
        val logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass())
    }

    /**
     * An empty collection completes with no request, and there is no upper limit on batch size.
     */
    override fun execute(events: Collection<Event>): Mono<Void> {
        return Mono.defer {
            if (events.isEmpty()) {
                return@defer Mono.empty<Void>()
            }
            webClient
                .post()
                .uri(endpoint.url())
                .bodyValue(asEventMessage(events))
                .header(HEADER_CONTENT_TYPE, CONTENT_TYPE_EVENT_LIST)
                .apply { endpoint.options().forEach { (k, v) -> header(k, v)} }
                .exchangeToMono {clientResponse ->
                    when {
                        // Order matters here: 5xx fails as OTHER, 2xx completes, and everything
                        // else fails as INVALID_REQUEST. A 302, for example, fails here, whereas
                        // the single-event executors' else branch would let it complete.
                        clientResponse.statusCode().is5xxServerError ->
                                throw MessagingException(
                                    ErrorCode.OTHER,
                                    "Event handler failed (%d): %s"
                                        .format(clientResponse.statusCode().value(), endpoint)
                                )

                        clientResponse.statusCode().is2xxSuccessful -> Mono.empty<Void>()

                        else -> {
                            // Only the status code is logged at info; the endpoint appears in the
                            // warning that doOnError logs afterwards.
                            logger.info(clientResponse.statusCode().toString())
                            throw MessagingException(
                                    ErrorCode.INVALID_REQUEST,
                                    "Event handler failed: " + clientResponse.statusCode()
                                )
                            }
                    }
            }.doOnError{e -> logger.warn(e.message, e)}.then()
        }
    }

    /**
     * Inside the lambda, asEventMessage(it) takes one Event, so it resolves to the top-level
     * function, not to this collection overload. Items keep the collection's iteration order.
     */
    private fun asEventMessage(events: Collection<Event>) =
        ListOfEventMessages().apply { items = events.map { asEventMessage(it) } }

    override fun toString(): String {
        return endpoint.url()
    }
}
