// Stand-in for the message server's client library (see README): written from the program's calls.
package io.obrelia.axonserver.connector;

import java.util.concurrent.CompletableFuture;

/** A handler or processor registered with the server; cancelling removes it. */
public interface Registration {
    CompletableFuture<Void> cancel();

    /** The in-memory server acknowledges a registration at once, so the action runs right away. */
    default Registration onAck(Runnable action) {
        action.run();
        return this;
    }
}
