/*
 * Callable suspending contract that runs one query request and returns its response, or null.
 */
package io.obrelia.synapse.query.handler

interface QueryExecutor {

    suspend operator fun invoke(queryRequest: QueryRequest): QueryResponse?

}
