/*
 * Streams the domain events stored for one aggregate within a named context.
 */
package io.obrelia.synapse.aggregate

import reactor.core.publisher.Flux

interface AggregateReader {

    fun aggregateEvents(
        context: String,
        aggregateId: String,
    ) :Flux<DomainEvent>
}
