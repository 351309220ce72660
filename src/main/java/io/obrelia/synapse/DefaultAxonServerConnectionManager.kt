/*
 * Hands out Axon Server channels per client identity, lazily building and caching one connection
 * factory and one connection per ClientIdentification in concurrent maps. Channel requests go
 * through synapseConnection, which reuses a cached connection or connects through a cached or
 * newly built factory. A scheduled check, also run whenever a handler stops, disconnects idle
 * connections except those of Synapse's own components, leaving their factories cached. The admin
 * channel uses a separate internal identity whose token comes from configuration.
 */
package io.obrelia.synapse

import io.obrelia.axonserver.connector.AxonServerConnectionFactory
import io.obrelia.axonserver.connector.AxonServerConnectionFactory.forClient
import io.obrelia.axonserver.connector.admin.AdminChannel
import io.obrelia.axonserver.connector.command.CommandChannel
import io.obrelia.axonserver.connector.control.ControlChannel
import io.obrelia.axonserver.connector.event.EventChannel
import io.obrelia.axonserver.connector.query.QueryChannel
import io.obrelia.synapse.config.SynapseProperties
import io.obrelia.synapse.connector.SynapseAxonServerConnection
import io.obrelia.synapse.connector.synapseConnect
import io.grpc.netty.GrpcSslContexts
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.context.event.EventListener
import org.springframework.scheduling.annotation.Scheduled
import org.springframework.stereotype.Component

@Component
class DefaultAxonServerConnectionManager(
    private val synapseProperties: SynapseProperties,
    private val synapseInternalComponents: Set<AxonServerComponent>
) : AxonServerConnectionManager {

    companion object {
        val logger: Logger = LoggerFactory.getLogger(DefaultAxonServerConnectionManager::class.java)
    }

    /**
     * Both maps share ClientIdentification keys; after an idle disconnect, a key stays in the
     * factory map but not in the connection map.
     */
    private val connectionFactoryPerClient = ConcurrentHashMap<ClientIdentification, AxonServerConnectionFactory>()
    private val connectionPerClient= ConcurrentHashMap<ClientIdentification, SynapseAxonServerConnection>()

    init {
        // Startup fails without any AxonServerComponent bean, since the idle check relies on these
        // to spare internal connections.
        check(synapseInternalComponents.isNotEmpty()) { "At least one Synapse Axon Server component is expected" }
    }

    /**
     * First runs 30 seconds after start, then 5 seconds after each run ends.
     */
    @Scheduled(initialDelay = 30, fixedDelay = 5, timeUnit = TimeUnit.SECONDS)
    fun checkIdleConnections() {
        // filterKeys and filterValues build new maps, so removing from connectionPerClient inside
        // forEach does not disturb the iteration.
        connectionPerClient.filterKeys { it.excludeSynapseInternals() }
            .filterValues(SynapseAxonServerConnection::idle)
            .forEach()
            { (k, v) ->
                logger.info("Disconnecting component ${k.componentName} with clientId ${k.clientId}")
                // Removing first means a later synapseConnection call for this identity builds a
                // new connection from the still-cached factory.
                connectionPerClient.remove(k)
                v.disconnect()
            }
    }

    private fun ClientIdentification.excludeSynapseInternals(): Boolean {
        // An identity counts as internal when its component name equals any injected
        // AxonServerComponent.
        return !synapseInternalComponents.contains(AxonServerComponent(componentName))
    }

    @EventListener
    fun on(event: HandlerHasStoppedEvent) {
        checkIdleConnections()
    }

    override fun controlChannel(clientIdentification: ClientIdentification): ControlChannel = synapseConnection(clientIdentification).controlChannel()
    override fun commandChannel(clientIdentification: ClientIdentification): CommandChannel = synapseConnection(clientIdentification).commandChannel()
    override fun queryChannel(clientIdentification: ClientIdentification): QueryChannel = synapseConnection(clientIdentification).queryChannel()
    override fun eventChannel(clientIdentification: ClientIdentification): EventChannel = synapseConnection(clientIdentification).eventChannel()

    override fun adminChannel(): AdminChannel {
        val id = internalClientIdentification()
        // The factory is cached under the internal identity, but connect(context) is called on
        // each admin request.
        return connectionFactoryPerClient.computeIfAbsent(id) { systemConnectionFactory(it) }
            .connect(id.context)
            .adminChannel()
    }

    private fun systemConnectionFactory(clientIdentification: ClientIdentification): AxonServerConnectionFactory {
        val builder = forClient(clientIdentification.componentName, clientIdentification.clientId)
        builder.routingServers(*synapseProperties.servers())
        // Unlike connectionFactory, the token comes from configuration rather than from the
        // identity.
        builder.token(synapseProperties.auth.token)
        configureTLS(builder)
        return builder.build()
    }

    /**
     * Shuts down every cached factory for the context and drops it and its connection from both
     * maps, so the next channel request for that context connects anew.
     */
    fun cancelConnections(context: String){
        connectionFactoryPerClient.filterKeys { it.context == context }.forEach(){ it ->
            connectionPerClient.remove(it.key)
            connectionFactoryPerClient.remove(it.key)
            it.value.shutdown()
        }
    }

    fun connectionFactory(clientIdentification: ClientIdentification): AxonServerConnectionFactory {
        val builder = forClient(clientIdentification.componentName, clientIdentification.clientId)
        builder.routingServers(*synapseProperties.servers())
        // A null token leaves the builder without one.
        clientIdentification.token?.let { builder.token(clientIdentification.token) }
        configureTLS(builder)
        return builder.build()
    }

    override fun synapseConnection(clientIdentification: ClientIdentification): SynapseAxonServerConnection =
        connectionPerClient.computeIfAbsent(clientIdentification) {
            connectionFactoryPerClient.computeIfAbsent(clientIdentification) { connectionFactory(it) }
                .synapseConnect(clientIdentification.context, synapseProperties.connectionTimeout.toMillis())
        }

    private fun configureTLS(builder: AxonServerConnectionFactory.Builder) {
        // TLS off leaves the builder untouched; with a custom trust manager an SSL context is
        // built from that file; otherwise default transport security applies.
        if (synapseProperties.axonServer.isTlsEnabled) {
            if (synapseProperties.axonServer.isCustomTrustManagerSet) {
                try {
                    val certificateFile = synapseProperties.axonServer.trustManagerFile!!
                    val sslContext = GrpcSslContexts.forClient()
                        .trustManager(certificateFile).build()
                    builder.useTransportSecurity(sslContext)
                } catch (e: SSLException) {
                    // The checked SSLException is rethrown unchecked with its cause kept.
                    throw RuntimeException("Exception configuring Transport Security", e)
                }
            } else {
                builder.useTransportSecurity()
            }
        }
    }

    private fun internalClientIdentification(): ClientIdentification {
        val settings = synapseProperties.internal
        return ClientIdentification(settings.context, settings.clientId, settings.componentName, settings.token)
    }

}
