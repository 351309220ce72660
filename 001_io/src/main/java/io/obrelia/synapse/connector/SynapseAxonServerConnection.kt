/*
 * Wraps an Axon Server connection, passing status, admin and disconnect calls straight through.
 * The wrapped query, command, event and control channels are created lazily on first request.
 * idle() then asks each channel created so far whether it has gone quiet, which tells callers
 * whether the connection is in use.
 */
package io.obrelia.synapse.connector

import io.obrelia.axonserver.connector.AxonServerConnection
import io.obrelia.axonserver.connector.admin.AdminChannel
import io.obrelia.axonserver.connector.command.CommandChannel
import io.obrelia.axonserver.connector.control.ControlChannel
import io.obrelia.axonserver.connector.event.EventChannel
import io.obrelia.axonserver.connector.query.QueryChannel
import java.util.concurrent.TimeUnit

/**
 * inactivityTimeout is in milliseconds and defaults to 30000; it is handed to the query, command
 * and event channels' idle checks, while the control channel's check takes no timeout.
 */
class SynapseAxonServerConnection(
    private val b: AxonServerConnection,
    private val inactivityTimeout: Long = TimeUnit.SECONDS.toMillis(30)
) : AxonServerConnection {

    /**
     * Each channel is built once, on first access, so the same wrapper and its counters serve
     * every later call.
     */
    private val queryChannel = lazy { val channel = b.queryChannel(); SynapseQueryChannel(channel) }
    private val commandChannel = lazy { val channel = b.commandChannel(); SynapseCommandChannel(channel) }
    private val eventChannel = lazy { val channel = b.eventChannel(); SynapseEventChannel(channel) }
    private val controlChannel = lazy { val channel = b.controlChannel(); SynapseControlChannel(channel) }

    override fun adminChannel(): AdminChannel {
        return b.adminChannel()
    }

    override fun disconnect() {
        b.disconnect()
    }

    override fun isConnected(): Boolean {
        return b.isConnected
    }

    override fun isConnectionFailed(): Boolean {
        return b.isConnectionFailed
    }

    override fun isReady(): Boolean {
        return b.isReady
    }

    override fun queryChannel(): QueryChannel {
        return queryChannel.value
    }

    override fun commandChannel(): CommandChannel {
        return commandChannel.value
    }

    override fun eventChannel(): EventChannel {
        return eventChannel.value
    }

    override fun controlChannel(): ControlChannel {
        return controlChannel.value
    }

    /**
     * Channels never requested are skipped rather than read through value, which would create
     * them, so a connection with no channels is idle. Any created channel that reports busy makes
     * the result false.
     */
    fun idle(): Boolean {
        var idle = true
        if (queryChannel.isInitialized()) {
            if (!queryChannel.value.idle(inactivityTimeout)) {
                idle = false
            }
        }
        if (commandChannel.isInitialized()) {
            if (!commandChannel.value.idle(inactivityTimeout)) {
                idle = false
            }
        }
        if (eventChannel.isInitialized()) {
            if (!eventChannel.value.idle(inactivityTimeout)) {
                idle = false
            }
        }
        if (controlChannel.isInitialized()) {
            if (!controlChannel.value.idle()) {
                idle = false
            }
        }
        return idle
    }

}
