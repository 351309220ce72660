/*
 * Sends a command request and emits its response asynchronously.
 */
package io.obrelia.synapse.command.dispatcher

import reactor.core.publisher.Mono

interface CommandDispatcher {

    fun request(request: CommandRequest): Mono<CommandResponse>
}
