/*
 * Reactive contract for administering query subscriptions. Registering one emits its id as a
 * String, and update takes the whole subscription. Lookup, removal and enabling are addressed by
 * context and id, and listing works per context or across all contexts.
 */
package io.obrelia.synapse.query.handler

import io.obrelia.synapse.base.QuerySubscription

import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

interface QueryHandlerAdmin {
    fun subscribe(querySubscription: QuerySubscription): Mono<String>

    fun update(querySubscription: QuerySubscription): Mono<Void>

    fun unsubscribe(context: String, id: String): Mono<Void>

    fun list(context: String): Flux<QuerySubscription>

    fun listAll(): Flux<QuerySubscription>

    fun get(context: String, queryHandlerId: String): Mono<QuerySubscription>

    fun enable(context: String, queryHandlerId: String, enabled: Boolean): Mono<Void>

}
