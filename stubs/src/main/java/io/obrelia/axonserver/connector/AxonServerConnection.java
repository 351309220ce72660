// Stand-in for the message server's client library (see README): written from the program's calls.
package io.obrelia.axonserver.connector;

import io.obrelia.axonserver.connector.admin.AdminChannel;
import io.obrelia.axonserver.connector.command.CommandChannel;
import io.obrelia.axonserver.connector.control.ControlChannel;
import io.obrelia.axonserver.connector.event.EventChannel;
import io.obrelia.axonserver.connector.query.QueryChannel;

/** A client's connection to one context of the server. */
public interface AxonServerConnection {
    boolean isReady();
    boolean isConnected();
    boolean isConnectionFailed();
    void disconnect();
    ControlChannel controlChannel();
    CommandChannel commandChannel();
    EventChannel eventChannel();
    QueryChannel queryChannel();
    AdminChannel adminChannel();
}
