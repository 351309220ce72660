/*
 * Wraps a command channel to track activity by counting registered handlers and stamping the time
 * of each sent command. idle() reports quiet only when there are no handlers and no recent
 * commands.
 */
package io.obrelia.synapse.connector

import io.obrelia.axonserver.connector.Registration
import io.obrelia.axonserver.connector.command.CommandChannel
import io.obrelia.axonserver.grpc.command.Command
import io.obrelia.axonserver.grpc.command.CommandResponse
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.function.Function

class SynapseCommandChannel(private val delegate: CommandChannel) : CommandChannel {

    private val handlerCount = AtomicInteger()
    /**
     * Starts at construction time, so a fresh channel is not idle until the timeout has passed.
     */
    private val lastRequest = AtomicLong(System.currentTimeMillis())

    override fun prepareDisconnect(): CompletableFuture<Void> {
        return delegate.prepareDisconnect()
    }

    override fun registerCommandHandler(
        handler: Function<Command, CompletableFuture<CommandResponse>>?,
        loadFactor: Int,
        vararg commandNames: String?
    ): Registration {
        // The count rises only after the delegate registration returns. The returned Registration
        // lowers the count before cancelling the delegate.
        val registration = delegate.registerCommandHandler(handler, loadFactor, *commandNames)
        handlerCount.incrementAndGet()
        return Registration {
            handlerCount.decrementAndGet()
            registration.cancel()
        }
    }

    override fun sendCommand(command: Command?): CompletableFuture<CommandResponse> {
        lastRequest.set(System.currentTimeMillis())
        return delegate.sendCommand(command)
    }

    fun idle(inactivityTimeout: Long): Boolean {
        // Example: with a timeout of 30000, a last command at 1000 and no handlers, idle is true
        // at time 31001 (1000 < 1001) but false at 31000.
        return handlerCount.get() == 0 && lastRequest.get() < System.currentTimeMillis() - inactivityTimeout
    }

}
