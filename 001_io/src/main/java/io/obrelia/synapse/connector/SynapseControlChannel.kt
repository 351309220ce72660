/*
 * Wraps a control channel, forwarding heartbeat and instruction calls unchanged while counting
 * registered event processors. idle() is true only when that count is zero, so heartbeats,
 * instruction handlers and sent instructions never keep the channel busy. Unlike the command
 * channel, there is no time window.
 */
package io.obrelia.synapse.connector

import io.obrelia.axonserver.connector.InstructionHandler
import io.obrelia.axonserver.connector.Registration
import io.obrelia.axonserver.connector.control.ControlChannel
import io.obrelia.axonserver.connector.control.ProcessorInstructionHandler
import io.obrelia.axonserver.grpc.control.EventProcessorInfo
import io.obrelia.axonserver.grpc.control.PlatformInboundInstruction
import io.obrelia.axonserver.grpc.control.PlatformOutboundInstruction
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.Supplier

class SynapseControlChannel(private val delegate: ControlChannel) : ControlChannel {

    /**
     * Counts live event processor registrations; registerEventProcessor raises it, and the
     * Registration it returns lowers it.
     */
    private val eventProcessorCount = AtomicInteger()

    override fun disableHeartbeat() {
        delegate.disableHeartbeat()
    }

    override fun enableHeartbeat(interval: Long, timeout: Long, unit: TimeUnit?) {
        delegate.enableHeartbeat(interval, timeout, unit)
    }

    override fun registerInstructionHandler(
        requestCase: PlatformOutboundInstruction.RequestCase?,
        handler: InstructionHandler<PlatformOutboundInstruction, PlatformInboundInstruction>?
    ): Registration {
        return delegate.registerInstructionHandler(requestCase, handler)
    }

    override fun sendInstruction(instruction: PlatformInboundInstruction?): CompletableFuture<Void> {
        return delegate.sendInstruction(instruction)
    }

    override fun registerEventProcessor(
        name: String?,
        infoSupplier: Supplier<EventProcessorInfo>?,
        instructionHandler: ProcessorInstructionHandler?
    ): Registration {
        // If the delegate throws, nothing is counted. The wrapper Registration lowers the count
        // first and then cancels the delegate's registration.
        val registration = delegate.registerEventProcessor(name, infoSupplier, instructionHandler)
        eventProcessorCount.incrementAndGet()
        return Registration {
            eventProcessorCount.decrementAndGet()
            registration.cancel()
        }
    }

    fun idle(): Boolean {
        // Example: with two processors registered and one cancelled, the count is 1 and the
        // channel is not idle; after the second cancel, the count is 0 and it is idle.
        return eventProcessorCount.get() == 0
    }

}
