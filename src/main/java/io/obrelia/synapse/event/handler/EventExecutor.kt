/*
 * Runs a batch of events; the Mono signals when it is done.
 */
package io.obrelia.synapse.event.handler

import reactor.core.publisher.Mono

interface EventExecutor {
    fun execute(events: Collection<Event>): Mono<Void>
}
