package io.obrelia.synapse.command.handler

import io.obrelia.synapse.base.CommandSubscription
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

/**
 * API to configure command handlers.
 */
interface CommandHandlerAdmin {
    /**
     * Subscribes a command handler.
     * Returns the id of the subscribed command handler.
     */
    fun subscribe(commandSubscription: CommandSubscription): Mono<String>

    /**
     * Updates a subscribed command handler
     */
    fun update(commandSubscription: CommandSubscription): Mono<Void>

    /**
     * Unsubscribes a command handler.
     */
    fun unsubscribe(context: String, id: String): Mono<Void>

    /**
     * Lists command handlers in a context.
     */
    fun list(context: String): Flux<CommandSubscription>

    /**
     * Lists all command handlers.
     */
    fun listAll(): Flux<CommandSubscription>

    /**
     * Gets a command handler.
     */
    fun get(context: String, commandHandlerId: String): Mono<CommandSubscription>

    /**
     * Sets the status of a command handler.
     */
    fun enable(context: String, commandHandlerId: String, enabled: Boolean): Mono<Void>
}
