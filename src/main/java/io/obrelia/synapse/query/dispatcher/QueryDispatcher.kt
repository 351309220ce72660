/*
 * Dispatches one query request and yields at most one response asynchronously.
 */
package io.obrelia.synapse.query.dispatcher

import reactor.core.publisher.Mono

interface QueryDispatcher {
    fun query(request: QueryRequest): Mono<QueryResponse>
}
