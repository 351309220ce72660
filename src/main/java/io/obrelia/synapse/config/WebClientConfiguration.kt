package io.obrelia.synapse.config

import io.netty.handler.ssl.SslContext
import io.netty.handler.ssl.SslContextBuilder
import nl.altindag.ssl.pem.util.PemUtils
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.http.client.reactive.ReactorClientHttpConnector
import org.springframework.web.reactive.function.client.WebClient
import reactor.netty.http.client.HttpClient
import reactor.netty.tcp.TcpClient
import java.security.cert.X509Certificate

@Configuration
class WebClientConfiguration(val synapseProperties: SynapseProperties) {

    /*
     * In order to trust custom CAs:
     *     i) a WebClient is created with a Netty HttpClient. A ReactorClientHttpConnector is necessary to connect Webclient
     *        with the Netty HttpClient
     *     ii) a TcpClient with custom ssl context is set up
     */
    @Bean
    fun webClient(sslContext: SslContext): WebClient {
        val client: WebClient
        // The custom connector is used when the server or the handlers have their own trust
        // files.
        if (synapseProperties.axonServerHttp.isCustomTrustManagerSet || synapseProperties.synapseHandlersHttp.isCustomTrustManagerSet) {
            // The shared SslContext trusts both Axon Server and handler certificates together.
            val tcpClient = TcpClient.create().secure { sslProviderBuilder -> sslProviderBuilder.sslContext(sslContext) }
            val httpClient = HttpClient.from(tcpClient)
            client = WebClient.builder().clientConnector(ReactorClientHttpConnector(httpClient)).build()
        } else {
            // Without a custom trust file the client keeps the default connector and trust store.
            client = WebClient.builder().build()
        }
        return client
    }

    @Bean
    fun nettySslContext(): SslContext {
        val trustManagerList = ArrayList<X509Certificate>()

        if (synapseProperties.axonServerHttp.isCustomTrustManagerSet) {
            // When the flag is set trustManagerFile is treated as non-null; a null file would
            // throw here.
            trustManagerList.addAll(PemUtils.loadCertificate(synapseProperties.axonServerHttp.trustManagerFile!!.toPath()))
        }

        if (synapseProperties.synapseHandlersHttp.isCustomTrustManagerSet) {
            // Every file is parsed at startup, so an unreadable or malformed PEM fails context
            // creation.
            synapseProperties.synapseHandlersHttp.trustManagerFiles.forEach{ trustManagerList.addAll(PemUtils.loadCertificate(it.toPath())) }
        }

        // With an empty list this context is still built, but webClient only uses it when
        // certificates were loaded.
        return SslContextBuilder.forClient().trustManager(trustManagerList).build()
    }
}
