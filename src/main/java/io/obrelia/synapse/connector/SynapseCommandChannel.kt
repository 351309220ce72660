package io.obrelia.synapse.connector

import io.obrelia.axonserver.connector.Registration
import io.obrelia.axonserver.connector.command.CommandChannel
import io.obrelia.axonserver.grpc.command.Command
import io.obrelia.axonserver.grpc.command.CommandResponse
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.function.Function

/**
 * Decorator for the [CommandChannel] that tracks usage in Synapse.
 * If a [SynapseCommandChannel] hasn't seen any usage for longer than [SynapseConfiguration.expirationThreshold],
 * the channel is considered idle.
 * An expired channel can be garbage collected at that time.
 *
 * @param delegate The [CommandChannel] instance to delegate to
 */
internal class SynapseCommandChannel(private val delegate: CommandChannel) : CommandChannel {

    /**
     * Count of live handler registrations; while above zero the channel is never idle, however old
     * the last request is.
     */
    private val handlerCount: AtomicInteger = AtomicInteger()
    /**
     * Starts at construction time, so a fresh channel is not idle until a full timeout has passed
     * without a command.
     */
    private val lastRequest: AtomicLong = AtomicLong(System.currentTimeMillis())

    /**
     * Returns whether this service is idle at the moment.
     * This means the channel has not received any requests within the time set in
     * [SynapseConfiguration.expirationThreshold].
     * In other words, when the last request is longer than (now - inactivityTimeout) ago.
     * Additionally, when there are registered handlers, the service is never considered idle.
     *
     * @param inactivityTimeout The maximum time, in milliseconds, after which a channel is considered inactive
     */
    fun idle(inactivityTimeout: Long): Boolean =
        handlerCount.get() == 0 && lastRequest.get() < (System.currentTimeMillis() - inactivityTimeout)

    override fun prepareDisconnect(): CompletableFuture<Void> = delegate.prepareDisconnect()

    override fun registerCommandHandler(
        handler: Function<Command, CompletableFuture<CommandResponse>>?,
        loadFactor: Int,
        vararg commandNames: String
    ): Registration {
        // Counted only after the delegate returns, so a failing registration leaves the count
        // unchanged.
        val registration = delegate.registerCommandHandler(handler, loadFactor, *commandNames)
        handlerCount.incrementAndGet()
        // Cancelling the returned registration twice decrements twice; the count relies on each
        // registration being cancelled once.
        return Registration {
            handlerCount.decrementAndGet()
            registration.cancel()
        }
    }

    override fun sendCommand(command: Command?): CompletableFuture<CommandResponse> {
        // Only sent commands count as usage; registering a handler does not refresh this time.
        lastRequest.set(System.currentTimeMillis())
        return delegate.sendCommand(command)
    }
}
