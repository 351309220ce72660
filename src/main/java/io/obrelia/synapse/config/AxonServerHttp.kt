/*
 * Bound HTTP settings for Axon Server, with the URL schemes derived from the single TLS flag so
 * that HTTP and WebSocket calls switch together.
 */
package io.obrelia.synapse.config

import java.io.File
import org.springframework.boot.context.properties.ConstructorBinding

@ConstructorBinding
data class AxonServerHttp(
    val port: Int = 8024,
    val tlsEnabled: Boolean = false,
    val trustManagerFile: File? = null,
    val clientsForComponentEndpointPath: String = "v1/components/clients",
) {
    val isTlsEnabled: Boolean get() {
        return tlsEnabled
    }
    /**
     * For example, tlsEnabled set to true gives "https" here and "wss" from wsProtocol.
     */
    val httpProtocol: String get() {
        return if (isTlsEnabled) {
            "https"
        } else {
            "http"
        }
    }
    val wsProtocol: String get() {
        return if (isTlsEnabled) {
            "wss"
        } else {
            "ws"
        }
    }
    val isCustomTrustManagerSet: Boolean get() {
        return trustManagerFile != null
    }

}
