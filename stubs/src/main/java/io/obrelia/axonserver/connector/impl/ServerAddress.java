// Stand-in for the message server's client library (see README): written from the program's calls.
package io.obrelia.axonserver.connector.impl;

/** A server node to connect to; the in-memory server only records it. */
public class ServerAddress {
    private final String hostName;
    private final int grpcPort;

    public ServerAddress(String hostName) {
        this(hostName, 8124);
    }

    public ServerAddress(String hostName, int grpcPort) {
        this.hostName = hostName;
        this.grpcPort = grpcPort;
    }

    @Override
    public String toString() {
        return hostName + ":" + grpcPort;
    }
}
