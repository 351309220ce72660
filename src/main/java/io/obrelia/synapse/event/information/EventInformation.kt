/*
 * Contract for fetching event store token bounds asynchronously for a request.
 */
package io.obrelia.synapse.event.information

import reactor.core.publisher.Mono

interface EventInformation {
    fun information(request: EventStoreInformationRequest): Mono<EventStoreInformation>
}
