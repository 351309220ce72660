/*
 * Bound gRPC settings for reaching Axon Server: the addresses default to one local host, and TLS
 * can be turned on with an optional custom trust file.
 */
package io.obrelia.synapse.config

import java.io.File
import org.springframework.boot.context.properties.ConstructorBinding

@ConstructorBinding
data class AxonServerGrpc(
    var serverList: List<String> = listOf("localhost:8124"),
    val tlsEnabled: Boolean = false,
    val trustManagerFile: File? = null,
) {
    val isTlsEnabled: Boolean get() {
        return tlsEnabled
    }
    val isCustomTrustManagerSet: Boolean get() {
        return trustManagerFile != null
    }
}
