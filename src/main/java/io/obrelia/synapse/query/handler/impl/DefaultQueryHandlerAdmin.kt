/*
 * Administers query subscriptions on top of QuerySubscriptionStorage and checks each endpoint type
 * against QueryExecutorFactory before anything is stored. Every operation addressed by context and
 * id first goes through get. It reports a subscription stored under a different context with the
 * same not-found error as a missing one. Writes are chained after that lookup with flatMap, so
 * updates, deletes and toggles run only when the lookup emits, and only for entries of the given
 * context.
 */
package io.obrelia.synapse.query.handler.impl

import io.obrelia.synapse.QueryExecutorFactory
import io.obrelia.synapse.base.QuerySubscription
import io.obrelia.synapse.exception.InvalidExecutorType
import io.obrelia.synapse.exception.SubscriptionNotFoundException
import io.obrelia.synapse.query.handler.QueryHandlerAdmin
import io.obrelia.synapse.storage.QuerySubscriptionStorage

import org.springframework.stereotype.Component

import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

@Component
class DefaultQueryHandlerAdmin(
    internal val querySubscriptionRepository: QuerySubscriptionStorage,
    private val queryExecutorFactory: QueryExecutorFactory
): QueryHandlerAdmin {
    override fun subscribe(querySubscription: QuerySubscription): Mono<String> {
        // The type check throws directly when the method is called, not as a Mono error, so the
        // caller gets the exception before it subscribes.
        if (!queryExecutorFactory.exists(querySubscription.endpoint().type())) {
            throw InvalidExecutorType(querySubscription.endpoint().type())
        }
        return querySubscriptionRepository.add(querySubscription).map { it.id() }
    }

    /**
     * The lookup fails with SubscriptionNotFoundException when the id is missing or belongs to
     * another context, so nothing is written; as in subscribe, an unknown executor type throws.
     */
    override fun update(querySubscription: QuerySubscription): Mono<Void> {
        if (!queryExecutorFactory.exists(querySubscription.endpoint().type())) {
            throw InvalidExecutorType(querySubscription.endpoint().type())
        }
        return get(querySubscription.context(), querySubscription.id())
            .flatMap { querySubscriptionRepository.update(querySubscription).then() }
    }

    /**
     * delete needs only the id because get has already confirmed that it belongs to this context.
     */
    override fun unsubscribe(context: String, id: String): Mono<Void> =
        get(context, id).flatMap { querySubscriptionRepository.delete(id) }

    override fun list(context: String): Flux<QuerySubscription> =
        querySubscriptionRepository.findByContext(context)

    override fun listAll(): Flux<QuerySubscription> = querySubscriptionRepository.findAll()

    /**
     * filter empties the Mono when the context differs, and switchIfEmpty turns both that case and
     * a missing id into SubscriptionNotFoundException.
     */
    override fun get(context: String, queryHandlerId: String): Mono<QuerySubscription> =
        querySubscriptionRepository.find(queryHandlerId)
            .filter { querySubscription -> querySubscription.context() == context }
            .switchIfEmpty(Mono.error(SubscriptionNotFoundException("$queryHandlerId not found")))

    override fun enable(context: String, queryHandlerId: String, enabled: Boolean): Mono<Void> =
        get(context, queryHandlerId).flatMap {
            // Disabling passes a fixed reason string to storage. Enabling takes none.
            if (enabled) querySubscriptionRepository.enable(queryHandlerId) else querySubscriptionRepository.disable(
                queryHandlerId, "user action"
            )
        }

}
