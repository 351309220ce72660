package io.obrelia.synapse.event.dispatcher

import reactor.core.publisher.Mono

/**
 * Dispatcher of requests to publish events to Axon Server.
 */
interface EventDispatcher {

    /**
     * Publish an event.
     */
    fun publish(request: EventRequest): Mono<Void>

    /**
     * Publish multiple events.
     */
    fun publish(requests: ListOfEventRequests): Mono<Void>

}
