/*
 * Manages event subscriptions kept in EventSubscriptionStorage. subscribe and update first check
 * the endpoint's executor type against the executor factory. update, unsubscribe and enable look
 * the subscription up through get, which returns it only when its context matches the caller's, so
 * a subscription can't be changed through another context. The list calls read straight from
 * storage.
 */
package io.obrelia.synapse.event.handler

import io.obrelia.synapse.EventExecutorFactory
import io.obrelia.synapse.base.EventSubscription
import io.obrelia.synapse.exception.InvalidExecutorType
import io.obrelia.synapse.exception.SubscriptionNotFoundException
import io.obrelia.synapse.storage.EventSubscriptionStorage
import org.springframework.stereotype.Component
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

@Component
class DefaultEventHandlerAdmin(
    internal val eventSubscriptionRepository: EventSubscriptionStorage,
    private val eventExecutorFactory: EventExecutorFactory
) : EventHandlerAdmin {

    override fun subscribe(eventSubscription: EventSubscription): Mono<String> {
        // The check throws directly from this method, before any Mono is returned, instead of
        // signalling the error through the Mono.
        if (!eventExecutorFactory.exists(eventSubscription.endpoint().type()))
            throw InvalidExecutorType(eventSubscription.endpoint().type())
        return eventSubscriptionRepository.add(eventSubscription).map { it.id() }
    }

    override fun update(eventSubscription: EventSubscription): Mono<Void> {
        // As in subscribe, an unknown executor type never reaches storage.
        if (!eventExecutorFactory.exists(eventSubscription.endpoint().type()))
            throw InvalidExecutorType(eventSubscription.endpoint().type())
        // The lookup uses the subscription's own context and id; a missing one fails with
        // SubscriptionNotFoundException and storage is not written.
        return this.get(eventSubscription.context(), eventSubscription.id())
            .flatMap {
                eventSubscriptionRepository.update(eventSubscription)
            }
    }

    override fun unsubscribe(context: String, id: String): Mono<Void> {
        return this.get(context, id)
            .flatMap {
                // The delete goes by id alone, because get has already matched the context.
                eventSubscriptionRepository.delete(id)
            }
    }

    override fun list(context: String): Flux<EventSubscription> {
        return eventSubscriptionRepository.findByContext(context)
    }

    override fun listAll(): Flux<EventSubscription> {
        return eventSubscriptionRepository.findAll()
    }

    override fun get(context: String, eventHandlerId: String): Mono<EventSubscription> {
        // A subscription found under another context is filtered out and reported as not found,
        // just like a missing id.
        return eventSubscriptionRepository.find(eventHandlerId)
            .filter { it.context() == context }
            .switchIfEmpty(Mono.error(SubscriptionNotFoundException("Subscription not found")))
    }

    override fun enable(context: String, eventHandlerId: String, enabled: Boolean): Mono<Void> {

        return get(context, eventHandlerId)
            .flatMap {
                if (enabled) {
                    eventSubscriptionRepository.enabled(eventHandlerId)
                } else eventSubscriptionRepository.disabled(
                    eventHandlerId,
                    "Stopped by user"
                )
            }
    }
}
