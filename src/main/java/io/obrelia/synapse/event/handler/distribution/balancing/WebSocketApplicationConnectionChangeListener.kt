/*
 * Keeps one STOMP-over-WebSocket session to an AxonServer from the configured list and turns its
 * cluster notifications into Spring application events. After startup a scheduler calls
 * ensureConnected at a fixed interval, and a connection attempt starts only if the shared
 * isConnected flag can be claimed. On connect, the session subscribes to the cluster topic and
 * publishes ApplicationConnectionsHaveChangedEvent. On a transport error, serverIndex advances,
 * the flag is released and ApplicationConnectionsCouldNotBeDeterminedEvent is published, so the
 * next tick retries the next server.
 */
package io.obrelia.synapse.event.handler.distribution.balancing

import io.obrelia.synapse.config.SynapseProperties

import java.lang.reflect.Type
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import org.slf4j.LoggerFactory
import org.springframework.boot.context.event.ApplicationStartedEvent
import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.event.EventListener
import org.springframework.messaging.simp.stomp.StompFrameHandler
import org.springframework.messaging.simp.stomp.StompHeaders
import org.springframework.messaging.simp.stomp.StompSession
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter
import org.springframework.util.concurrent.ListenableFuture
import org.springframework.web.socket.messaging.WebSocketStompClient

import reactor.core.scheduler.Scheduler

class WebSocketApplicationConnectionChangeListener(private val synapseProperties: SynapseProperties, private val properties: EventHandlerBalancingProperties, private val publisher: ApplicationEventPublisher,
                                                   private val client: WebSocketStompClient, private val scheduler: Scheduler) {

    companion object {
        private val logger = LoggerFactory.getLogger(WebSocketApplicationConnectionChangeListener::class.java)
    }
    /**
     * Means "connecting or connected". Only a transport error sets it back to false.
     */
    private val isConnected = AtomicBoolean()
    /**
     * Index into serverList of the server to try next. It is shared between the scheduler thread
     * and the STOMP callbacks.
     */
    private val serverIndex = AtomicInteger()

    @EventListener
    fun on(event: ApplicationStartedEvent) {
        with(properties.webSocket) {
            // A zero or negative interval turns polling off, so no connection is ever attempted.
            if (reconnectInterval.isPositive()) {
                // The initial delay of 0 makes the first attempt immediate. With the default of 3
                // s, ticks run at 0, 3000, 6000 ms and so on.
                scheduler.schedulePeriodically({ ensureConnected() }, 0, reconnectInterval.toMillis(), TimeUnit.MILLISECONDS)
            }
        }
    }

    private fun ensureConnected() {
        val axonServer = synapseProperties.axonServer
        // Claiming the flag before connecting makes ticks that arrive during an in-flight attempt
        // or a live session do nothing.
        if (isConnected.compareAndSet(false, true)) {
            tryToConnect(axonServer.serverList[serverIndex.get()].host())
        }
    }

    private fun tryToConnect(host: String): ListenableFuture<StompSession> {
        val axonServerHttp = synapseProperties.axonServerHttp
        val endpoint = properties.webSocket.platformEndpoint

        // With the default endpoint this builds
        // "<wsProtocol>://<host>:<port>/axonserver-platform-websocket".
        return client.connect("${axonServerHttp.wsProtocol}://$host:${axonServerHttp.port}/$endpoint", object : StompSessionHandlerAdapter() {
            override fun afterConnected(session: StompSession, connectedHeaders: StompHeaders) {
                if (session.isConnected) {
                    isConnected.set(true)
                    logger.debug("AxonServer WebSocket [$host:${axonServerHttp.port}] connected. Session [${session.sessionId}]")
                    // The frame payload is read as a String but not inspected. Any frame on this
                    // topic counts as a change.
                    session.subscribe("/topic/cluster", object : StompFrameHandler {
                        override fun getPayloadType(headers: StompHeaders): Type {
                            return String::class.java
                        }

                        override fun handleFrame(headers: StompHeaders, payload: Any?) {
                            logger.debug("The number of applications has changed. Session [${session.sessionId}]")
                            publisher.publishEvent(ApplicationConnectionsHaveChangedEvent)
                        }
                    })
                    // Published once right after subscribing, so listeners recompute for the new
                    // session without waiting for a topic frame.
                    publisher.publishEvent(ApplicationConnectionsHaveChangedEvent)
                }
            }
            override fun handleTransportError(session: StompSession, e: Throwable) {
                // move on to the next configured server for the following attempt
                serverIndex.updateAndGet { (it + 1) % synapseProperties.axonServer.serverList.size }
                isConnected.set(false)
                logger.info("Connecting to AxonServer WebSocket [$host:${axonServerHttp.port}] failed. Session [${session.sessionId}]",e)
                publisher.publishEvent(ApplicationConnectionsCouldNotBeDeterminedEvent)
            }

        })
    }
}
