// Stand-in for the message server's client library (see README): written from the program's calls.
package io.obrelia.axonserver.connector;

import io.netty.handler.ssl.SslContext;
import io.obrelia.axonserver.connector.impl.ContextConnection;
import io.obrelia.axonserver.connector.impl.InMemoryAxonServer;
import io.obrelia.axonserver.connector.impl.ServerAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Connects a client to contexts of the in-memory server. The servers, token and TLS settings are
 * recorded only: every factory in the JVM reaches the same in-memory server.
 */
public class AxonServerConnectionFactory {
    private final Map<String, AxonServerConnection> connections = new ConcurrentHashMap<>();
    private final String componentName;
    private final String clientId;

    private AxonServerConnectionFactory(String componentName, String clientId) {
        this.componentName = componentName;
        this.clientId = clientId;
    }

    public static Builder forClient(String componentName, String clientId) {
        return new Builder(componentName, clientId);
    }

    /** One connection per context, replaced once it has been disconnected. */
    public AxonServerConnection connect(String context) {
        return connections.compute(context, (name, connection) ->
                connection != null && connection.isConnected() ? connection : InMemoryAxonServer.connect(name, componentName, clientId));
    }

    public void shutdown() {
        connections.values().forEach(AxonServerConnection::disconnect);
        connections.clear();
    }

    public static class Builder {
        private final String componentName;
        private final String clientId;
        private ServerAddress[] servers = new ServerAddress[0];
        private String token;
        private Object transportSecurity;

        private Builder(String componentName, String clientId) {
            this.componentName = componentName;
            this.clientId = clientId;
        }

        public Builder routingServers(ServerAddress... servers) {
            this.servers = servers;
            return this;
        }

        public Builder token(String token) {
            this.token = token;
            return this;
        }

        public Builder useTransportSecurity() {
            this.transportSecurity = Boolean.TRUE;
            return this;
        }

        public Builder useTransportSecurity(SslContext sslContext) {
            this.transportSecurity = sslContext;
            return this;
        }

        public AxonServerConnectionFactory build() {
            return new AxonServerConnectionFactory(componentName, clientId);
        }
    }
}
