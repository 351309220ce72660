/*
 * Administers command subscriptions on top of a subscription storage and checks endpoint executor
 * types against a factory before any write. Subscribe and update reject an endpoint type the
 * factory does not know. Unsubscribe and enable first look the subscription up through get, so a
 * missing id ends in SubscriptionNotFoundException before any delete or state change. Listing
 * calls pass straight through to storage.
 */
package io.obrelia.synapse.command.handler.impl

import io.obrelia.synapse.CommandExecutorFactory
import io.obrelia.synapse.base.CommandSubscription
import io.obrelia.synapse.command.handler.CommandHandlerAdmin
import io.obrelia.synapse.exception.InvalidExecutorType
import io.obrelia.synapse.exception.SubscriptionNotFoundException
import io.obrelia.synapse.storage.CommandSubscriptionStorage
import org.springframework.stereotype.Component
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono
import reactor.kotlin.core.publisher.toMono

@Component
class DefaultCommandHandlerAdmin(
    private val commandSubscriptionRepository: CommandSubscriptionStorage,
    private val commandExecutorFactory: CommandExecutorFactory
) : CommandHandlerAdmin {

    override fun subscribe(commandSubscription: CommandSubscription): Mono<String> {
        // The check throws from the method itself rather than returning a failed Mono, so callers
        // get InvalidExecutorType before there is anything to subscribe to.
        if(!commandExecutorFactory.exists(commandSubscription.endpoint().type()))
            throw InvalidExecutorType(commandSubscription.endpoint().type())

        // Only the stored subscription's id is emitted, not the subscription itself.
        return commandSubscriptionRepository.add(commandSubscription)
            .map { it.id() }
    }

    override fun update(commandSubscription: CommandSubscription): Mono<Void> {
        // As in subscribe, an unknown executor type never reaches storage.
        if(!commandExecutorFactory.exists(commandSubscription.endpoint().type()))
            throw InvalidExecutorType(commandSubscription.endpoint().type())
        return commandSubscriptionRepository.update(commandSubscription).then()
    }

    override fun unsubscribe(context: String, id: String): Mono<Void> {
        // The delete runs only if get emits, so an unknown id fails with
        // SubscriptionNotFoundException and nothing is deleted.
        return get(
            context,
            id
        )
            .flatMap { commandSubscriptionRepository.delete(id) }
    }

    override fun list(context: String): Flux<CommandSubscription> {
        return commandSubscriptionRepository.findByContext(context)
    }

    override fun listAll(): Flux<CommandSubscription> {
        return commandSubscriptionRepository.findAll()
    }

    override fun get(context: String, commandHandlerId: String): Mono<CommandSubscription> {
        // switchIfEmpty turns an empty lookup into an error, so flatMap steps chained after get
        // never run for a missing subscription.
        return commandSubscriptionRepository.find(commandHandlerId)
            .switchIfEmpty(SubscriptionNotFoundException("$commandHandlerId not found").toMono())
    }

    override fun enable(context: String, commandHandlerId: String, enabled: Boolean): Mono<Void> {
        return get(
            context,
            commandHandlerId
        ).flatMap {
            if (enabled) {
                commandSubscriptionRepository.enable(commandHandlerId)
            } else {
                // A disable made through this method always records "user action" as its reason.
                commandSubscriptionRepository.disable(commandHandlerId, "user action")
            }
        }
    }

}
