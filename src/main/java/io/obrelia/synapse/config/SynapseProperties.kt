/*
 * Binds the settings under the synapse prefix into one mutable bean, with nested groups for the
 * gRPC and HTTP server links, handler HTTP trust, auth, internal and security settings. Old flat
 * properties remain as aliases that read from the axonServer group and write into it by replacing
 * the group with an edited copy. The servers helper turns the configured host strings into server
 * addresses.
 */
package io.obrelia.synapse.config

import io.obrelia.axonserver.connector.impl.ServerAddress
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.context.annotation.Configuration
import java.lang.management.ManagementFactory
import java.nio.file.Paths
import java.time.Duration

@Configuration
@ConfigurationProperties(prefix = "synapse")
class SynapseProperties {
    var clientId = ManagementFactory.getRuntimeMXBean().name
    var componentName: String = "synapse"
    var clientComponentName: String = "synapse-client"
    var axonServer: AxonServerGrpc = AxonServerGrpc()
    var axonServerHttp: AxonServerHttp = AxonServerHttp()
    var synapseHandlersHttp: SynapseHandlersHttp = SynapseHandlersHttp()
    var defaultContext: String = "default"
    var httpEndpoints: List<String>  = emptyList()
    var internal: InternalSettings = InternalSettings()
    var auth: AuthenticationSettings = AuthenticationSettings()
    var security: SecuritySettings = SecuritySettings()
    var connectionTimeout = Duration.ofSeconds(30)
    // backwards compatibility
    @Deprecated("Deprecated in favor of axonServer.tlsEnabled", ReplaceWith("axonServer.tlsEnabled"))
    var isUseTls: Boolean
        get() = axonServer.tlsEnabled
        set(value) { axonServer = axonServer.copy(tlsEnabled = value)}

    @Deprecated("Deprecated in favor of axonServer.serverList", ReplaceWith("axonServer.serverList"))
    var serverList: List<String>
        get() = axonServer.serverList
        set(value) { axonServer = axonServer.copy(serverList = value)}

    /**
     * Writing null here is ignored, so an already set trust file stays in place.
     */
    @Deprecated("Deprecated in favor of axonServer.trustManagerFile", ReplaceWith("axonServer.trustManagerFile"))
    var certificateChain: String?
        get() = axonServer.trustManagerFile?.path
        set(value) { if (value == null) return else axonServer = axonServer.copy(trustManagerFile = Paths.get(value).toFile())}

    // helper methods
    fun servers(): Array<ServerAddress>
            = axonServer.serverList.map {
        // Each entry is split on colons: "host" keeps the default port and "host:8124" gives port
        // 8124; anything after a second colon is dropped, and a non-numeric port throws
        // NumberFormatException.
        val t = it.split(":")
        if (t.size == 1) {
            ServerAddress(it)
        } else {
            ServerAddress(t[0], t[1].toInt())
        }
    }.toTypedArray()
}
