/*
 * Holds the bridge settings that Spring Boot binds from properties under the synapse prefix, with
 * nested internal, auth and security groups. servers() turns the configured address strings into
 * connector addresses.
 */
package io.obrelia.synapse.config

import io.obrelia.axonserver.connector.impl.ServerAddress
import java.lang.management.ManagementFactory
import java.time.Duration
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.context.annotation.Configuration

@Configuration
@ConfigurationProperties(prefix = "synapse")
class HttpBridgeProperties {

    var serverList: List<String> = listOf("localhost")
    /**
     * Defaults to the JVM runtime name reported by the runtime MXBean.
     */
    var clientId = ManagementFactory.getRuntimeMXBean().name
    var componentName: String = "synapse"
    var clientComponentName: String = "synapse-client"
    var isUseTls: Boolean = false
    var certificateChain: String? = null
    var defaultContext: String = "default"
    var httpEndpoints: List<String> = emptyList()
    var internal: InternalSettings = InternalSettings()
    var auth: AuthenticationSettings = AuthenticationSettings()
    var security: SecuritySettings = SecuritySettings()
    var connectionTimeout = Duration.ofSeconds(30)

    // Each entry is either "host" or "host:port"
    fun servers(): Array<ServerAddress> {
        // Each entry is split on the colon: "axon" becomes ServerAddress("axon") and "axon:8124"
        // becomes ServerAddress("axon", 8124). A non-numeric port such as "axon:x" throws
        // NumberFormatException.
        return serverList.map { s ->
            val parts = s.split(":")
            if (parts.size == 1) {
                ServerAddress(s)
            } else {
                ServerAddress(parts[0], parts[1].toInt())
            }
        }.toTypedArray()
    }

}
