// Stand-in for the message server's client library (see README): written from the program's calls.
package io.obrelia.axonserver.connector.event;

import io.obrelia.axonserver.grpc.event.Confirmation;
import io.obrelia.axonserver.grpc.event.Event;
import java.util.concurrent.CompletableFuture;

/** Collects events and appends them together on commit. */
public interface AppendEventsTransaction {
    AppendEventsTransaction appendEvent(Event event);
    CompletableFuture<Confirmation> commit();
    void rollback();
}
