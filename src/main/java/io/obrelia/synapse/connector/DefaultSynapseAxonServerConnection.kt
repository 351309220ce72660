/*
 * Wraps an Axon Server context connection so that each channel is a Synapse wrapper, created
 * lazily on first use. It also adds idle detection and callbacks that follow the gRPC channel
 * state. idle checks only the channels that have already been created, and it also applies a
 * startup grace period of inactivityTimeout milliseconds. onNextConnectionException and
 * onNextConnection re-register themselves on each state change until their condition holds, so a
 * single call runs its block at most once. Both callback methods require the wrapped connection to
 * be a ContextConnection.
 */
package io.obrelia.synapse.connector

import io.obrelia.axonserver.connector.AxonServerConnection
import io.obrelia.axonserver.connector.command.CommandChannel
import io.obrelia.axonserver.connector.control.ControlChannel
import io.obrelia.axonserver.connector.event.EventChannel
import io.obrelia.axonserver.connector.impl.ContextConnection
import io.obrelia.axonserver.connector.query.QueryChannel
import io.grpc.ConnectivityState
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.util.ReflectionUtils
import java.util.concurrent.atomic.AtomicReference

class DefaultSynapseAxonServerConnection(
    private val axonServerConnection: AxonServerConnection,
    private val inactivityTimeout: Long
) : SynapseAxonServerConnection, AxonServerConnection by axonServerConnection {

    /**
     * Creation time in epoch milliseconds; idle returns false until inactivityTimeout milliseconds
     * have passed since this moment.
     */
    private val initializedAt = System.currentTimeMillis()


    companion object {
        private val logger: Logger = LoggerFactory.getLogger(SynapseAxonServerConnection::class.java)
    }

    /**
     * Kept lazy so that idle can skip channels that were never requested, without creating them.
     */
    private val queryChannel = lazy {
        SynapseQueryChannel(axonServerConnection.queryChannel())
    }

    private val commandChannel = lazy {
        SynapseCommandChannel(axonServerConnection.commandChannel())
    }

    private val eventChannel = lazy {
        SynapseEventChannel(axonServerConnection.eventChannel())
    }

    private val controlChannel = lazy {
        SynapseControlChannel(axonServerConnection.controlChannel())
    }

    override fun queryChannel(): QueryChannel = queryChannel.value

    override fun commandChannel(): CommandChannel = commandChannel.value

    override fun eventChannel(): EventChannel = eventChannel.value

    override fun controlChannel(): ControlChannel = controlChannel.value

    /**
     * Returns true only when every created channel is idle and the grace period is over. For
     * example, with a timeout of 60000 and creation at t=0, a call at t=30000 gives 0 > -30000, so
     * it returns false whatever the channels report.
     */
    override fun idle(): Boolean {
        var idle = true
        if(queryChannel.isInitialized() && !queryChannel.value.idle(inactivityTimeout))
            idle = false

        if(commandChannel.isInitialized() && !commandChannel.value.idle(inactivityTimeout))
            idle = false

        if(eventChannel.isInitialized() && !eventChannel.value.idle(inactivityTimeout))
            idle = false

        // The control channel's idle check takes no timeout, unlike the other three.
        if(controlChannel.isInitialized() && !controlChannel.value.idle())
            idle = false

        if(initializedAt > System.currentTimeMillis() - inactivityTimeout)
            idle = false
        return idle
    }

    /**
     * Calls block once, with the channel's stored connect failure, as soon as a check finds
     * TRANSIENT_FAILURE with an exception recorded; in every other case it waits for the next
     * state change and checks again.
     */
    override fun onNextConnectionException(block: (Exception) -> Unit) {
        // Any other AxonServerConnection implementation throws ClassCastException here.
        val connection = (axonServerConnection as ContextConnection)
        val managedChannel = connection.managedChannel
        // Passing false reads the state without asking an idle channel to start connecting.
        val state = managedChannel.getState(false)
        logger.debug("Synapse storage channel state {}", state)

        // Re-enters this method after the next change away from the state just read, so the checks
        // repeat until block runs.
        fun awaitNextStateChange() = managedChannel.notifyWhenStateChanged(state) { onNextConnectionException(block) }

        if (state == ConnectivityState.TRANSIENT_FAILURE) {
            // The channel keeps its last connect failure in a private field, read it via reflection
            val lastConnectField =
                ReflectionUtils.findField(managedChannel.javaClass, "lastConnectException")!!.apply {
                    // If the channel class has no such field, the !! above throws
                    // NullPointerException before this line is reached.
                    ReflectionUtils.makeAccessible(this)
                }
            @Suppress("UNCHECKED_CAST")
            val lastConnectException =
                (ReflectionUtils.getField(lastConnectField, managedChannel) as AtomicReference<Exception>).get()
            // A failure with no stored exception yet forces a reconnect and keeps waiting, so
            // block never receives null.
            if (lastConnectException != null) {
                block(lastConnectException)
            } else {
                managedChannel.clearInternalActiveChannel()
                awaitNextStateChange()
            }
        } else {
            awaitNextStateChange()
        }
    }

    /**
     * Runs block immediately if the channel is READY; otherwise it re-checks on every state change
     * until the channel reaches READY.
     */
    override fun onNextConnection(block: () -> Unit) {
        val connection = (axonServerConnection as ContextConnection)
        val managedChannel = connection.managedChannel
        val state = managedChannel.getState(false)
        logger.debug("Synapse storage channel state {}", state)

        // A failed channel is asked to reconnect, so that a later state change can lead to READY.
        if (state == ConnectivityState.TRANSIENT_FAILURE) {
            managedChannel.clearInternalActiveChannel()
        }

        if(state == ConnectivityState.READY)
            block()
        else
            managedChannel.notifyWhenStateChanged(state) { onNextConnection(block) }

    }

}
