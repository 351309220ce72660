// Stand-in for the message server's client library (see README): written from the program's calls.
package io.obrelia.axonserver.connector.impl;

import io.obrelia.axonserver.connector.event.AggregateEventStream;
import io.obrelia.axonserver.grpc.event.Event;
import java.util.Iterator;
import java.util.List;

/** An aggregate's events as they were when the stream was opened; reading never blocks. */
class ListAggregateEventStream implements AggregateEventStream {
    private final Iterator<Event> events;
    private volatile boolean cancelled;

    ListAggregateEventStream(List<Event> events) {
        this.events = events.iterator();
    }

    @Override
    public Event next() {
        return events.next();
    }

    @Override
    public boolean hasNext() {
        return !cancelled && events.hasNext();
    }

    @Override
    public void cancel() {
        cancelled = true;
    }
}
