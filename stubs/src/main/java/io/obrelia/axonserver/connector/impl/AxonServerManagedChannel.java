// Stand-in for the message server's client library (see README): written from the program's calls.
package io.obrelia.axonserver.connector.impl;

import io.grpc.ConnectivityState;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** The channel of one connection: READY while connected, SHUTDOWN once disconnected. */
public class AxonServerManagedChannel {
    /** The last failure to connect; the in-memory server never fails to connect, so it stays empty. */
    private final AtomicReference<Exception> lastConnectException = new AtomicReference<>();
    private final List<Map.Entry<ConnectivityState, Runnable>> watchers = new ArrayList<>();
    private ConnectivityState state = ConnectivityState.READY;

    public synchronized ConnectivityState getState(boolean requestConnection) {
        return state;
    }

    /** Runs the callback once the state is no longer the given one, at once if it already differs. */
    public synchronized void notifyWhenStateChanged(ConnectivityState source, Runnable callback) {
        if (state != source) {
            InMemoryAxonServer.EXECUTOR.execute(callback);
        } else {
            watchers.add(Map.entry(source, callback));
        }
    }

    public void requestReconnect() {
        if (getState(false) != ConnectivityState.SHUTDOWN) {
            setState(ConnectivityState.READY);
        }
    }

    synchronized void setState(ConnectivityState newState) {
        state = newState;
        watchers.removeIf(watcher -> {
            if (watcher.getKey() == newState) {
                return false;
            }
            InMemoryAxonServer.EXECUTOR.execute(watcher.getValue());
            return true;
        });
    }
}
