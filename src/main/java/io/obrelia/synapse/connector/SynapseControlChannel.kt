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

/**
 * Decorator for the `ControlChannel` that tracks usage in Synapse.
 * A `SynapseControlChannel` is considered idle when it has no registered event processors.
 * An expired channel can be garbage collected at that time.
 *
 * @param delegate The `ControlChannel` instance to delegate to
 */
internal class SynapseControlChannel(private val delegate: ControlChannel) : ControlChannel {

    /**
     * Number of registered event processors not yet cancelled; idle() is true only at zero.
     */
    private val eventProcessorCount: AtomicInteger = AtomicInteger()

    /**
     * Returns whether this service is idle at the moment.
     * The service is never considered idle when it has connected event processors.
     */
    fun idle(): Boolean = eventProcessorCount.get() == 0

    /**
     * Heartbeat and instruction calls pass straight through and do not affect idleness.
     */
    override fun disableHeartbeat() = delegate.disableHeartbeat()

    override fun enableHeartbeat(heartbeatInterval: Long, heartbeatTimeout: Long, timeUnit: TimeUnit?) =
        delegate.enableHeartbeat(heartbeatInterval, heartbeatTimeout, timeUnit)

    override fun registerEventProcessor(
        processorName: String?,
        infoSupplier: Supplier<EventProcessorInfo>?,
        instructionHandler: ProcessorInstructionHandler?
    ): Registration {
        // If the delegate throws, the processor is not counted and the channel can still be idle.
        val registration = delegate.registerEventProcessor(processorName, infoSupplier, instructionHandler)
        eventProcessorCount.incrementAndGet()
        // Each cancel decrements once, so a repeated cancel would drive the count below the real
        // number of processors.
        return Registration {
            eventProcessorCount.decrementAndGet()
            registration.cancel()
        }
    }

    /**
     * Instruction handlers are not counted and never keep the channel from being idle.
     */
    override fun registerInstructionHandler(
        requestCase: PlatformOutboundInstruction.RequestCase?,
        handler: InstructionHandler<PlatformOutboundInstruction, PlatformInboundInstruction>?
    ): Registration = delegate.registerInstructionHandler(requestCase, handler)

    override fun sendInstruction(instruction: PlatformInboundInstruction?): CompletableFuture<Void> =
        delegate.sendInstruction(instruction)
}
