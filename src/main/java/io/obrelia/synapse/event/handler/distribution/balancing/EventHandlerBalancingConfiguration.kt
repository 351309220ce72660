/*
 * Builds the beans for handler balancing, which Spring creates only when the property below is
 * enabled. The two connection-change listeners publish through the shared publisher, and the
 * balancer consumes their events. The STOMP client reaches Axon Server over SockJS. When a custom
 * trust manager is configured, both of its transports trust the certificates loaded from one PEM
 * file; otherwise they use default trust.
 */
package io.obrelia.synapse.event.handler.distribution.balancing

import io.obrelia.synapse.SynapseInstance
import io.obrelia.synapse.config.SynapseProperties
import io.netty.handler.ssl.SslContextBuilder
import nl.altindag.ssl.SSLFactory
import nl.altindag.ssl.pem.util.PemUtils
import org.glassfish.tyrus.client.ClientManager
import org.glassfish.tyrus.client.ClientProperties
import org.glassfish.tyrus.client.SslEngineConfigurator
import org.glassfish.tyrus.container.jdk.client.JdkClientContainer
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.http.client.Netty4ClientHttpRequestFactory
import org.springframework.messaging.converter.StringMessageConverter
import org.springframework.web.client.RestTemplate
import org.springframework.web.reactive.function.client.WebClient
import org.springframework.web.socket.client.standard.StandardWebSocketClient
import org.springframework.web.socket.messaging.WebSocketStompClient
import org.springframework.web.socket.sockjs.client.RestTemplateXhrTransport
import org.springframework.web.socket.sockjs.client.SockJsClient
import org.springframework.web.socket.sockjs.client.Transport
import org.springframework.web.socket.sockjs.client.WebSocketTransport
import reactor.core.scheduler.Schedulers
import java.io.FileInputStream

/**
 * With no havingValue, the condition matches when the property is present and not "false".
 */
@ConditionalOnProperty("synapse.event-handler.balancing.enabled")
@Configuration
@EnableConfigurationProperties(EventHandlerBalancingProperties::class)
class EventHandlerBalancingConfiguration(
    private val synapseProperties: SynapseProperties,
    private val properties: EventHandlerBalancingProperties,
    private val publisher: ApplicationEventPublisher
) {

    /**
     * Schedulers.single() returns a shared cached scheduler, so both listeners run on the same
     * single thread.
     */
    @Bean
    fun applicationConnectionChangeListener(webSocketStompClient: WebSocketStompClient)
            : WebSocketApplicationConnectionChangeListener
        = WebSocketApplicationConnectionChangeListener(
            synapseProperties, properties, publisher, webSocketStompClient, Schedulers.single()
        )

    @Bean
    fun synapseConnectionChangeListener(webClient: WebClient): SynapseConnectionChangeListener
        = SynapseConnectionChangeListener(
            synapseProperties, properties, publisher, webClient, Schedulers.single()
        )

    /**
     * The balancer keeps its default bounded-elastic scheduler and the hash function chosen in the
     * balancing properties.
     */
    @Bean
    fun highAvailabilityBalancer(thisSynapse: SynapseInstance) =
        EventHandlerBalancer(properties, publisher, thisSynapse)

    @Bean
    fun webSocketStompClient(): WebSocketStompClient = WebSocketStompClient(SockJsClient(listOfWebSocketTransports()))
        .also {

            // Frames are converted as plain strings, so listeners receive raw text payloads.
            it.messageConverter = StringMessageConverter()
        }

    /**
     * SockJsClient tries the transports in list order: WebSocket first, then XHR polling as a
     * fallback.
     */
    fun listOfWebSocketTransports(): List<Transport> {
        return if (synapseProperties.axonServerHttp.isCustomTrustManagerSet) {
            // The !! throws NullPointerException when the flag is set but no file path is
            // configured.
            val trustManager =
                PemUtils.loadTrustMaterial(FileInputStream(synapseProperties.axonServerHttp.trustManagerFile!!))
            val sslContext = SSLFactory
                .builder()
                .withTrustMaterial(trustManager)
                .build()
                .sslContext
            // The XHR transport gets the same trust material. Netty needs its own SslContext type,
            // so it is built separately from the JDK SSLContext.
            val restTemplate = RestTemplate()
                .apply {
                    requestFactory = Netty4ClientHttpRequestFactory().apply {
                        setSslContext(
                            SslContextBuilder.forClient().trustManager(trustManager).build()
                        )
                    }
                }

            // Tyrus takes the JDK SSLContext through its SSL engine configurator property.
            val tyrusClient = ClientManager.createClient(JdkClientContainer::class.java.name).apply {
                properties[ClientProperties.SSL_ENGINE_CONFIGURATOR] = SslEngineConfigurator(sslContext)
            }
            listOf(WebSocketTransport(StandardWebSocketClient(tyrusClient)), RestTemplateXhrTransport(restTemplate))
        } else {
            listOf(WebSocketTransport(StandardWebSocketClient()), RestTemplateXhrTransport())
        }
    }
}
