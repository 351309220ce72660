// Stand-in for the message server's client library (see README): written from the program's calls.
package io.obrelia.axonserver.connector.event;

import io.obrelia.axonserver.grpc.InstructionAck;
import io.obrelia.axonserver.grpc.event.Confirmation;
import io.obrelia.axonserver.grpc.event.Event;
import java.time.Instant;
import java.util.concurrent.CompletableFuture;

public interface EventChannel {
    /** Appends all events or none; an aggregate event must carry its aggregate's next sequence number. */
    CompletableFuture<Confirmation> appendEvents(Event... events);
    CompletableFuture<Confirmation> appendSnapshot(Event snapshot);
    AppendEventsTransaction startAppendEventsTransaction();
    CompletableFuture<String> scheduleEvent(Instant instant, Event event);
    CompletableFuture<String> reschedule(String scheduleToken, Instant instant, Event event);
    CompletableFuture<InstructionAck> cancelSchedule(String scheduleToken);
    /** The highest sequence number of the aggregate, or -1. */
    CompletableFuture<Long> findHighestSequence(String aggregateIdentifier);
    /** The token before the first event: -1 for a store that starts at 0. */
    CompletableFuture<Long> getFirstToken();
    /** The token of the last event, -1 when the store is empty. */
    CompletableFuture<Long> getLastToken();
    CompletableFuture<Long> getTokenAt(long epochMillis);
    /** An endless stream of the events after the given token. */
    EventStream openStream(long token, int bufferSize, int refillBatch, boolean forceReadFromLeader);
    AggregateEventStream openAggregateStream(String aggregateIdentifier);
    AggregateEventStream openAggregateStream(String aggregateIdentifier, boolean allowSnapshots);
    AggregateEventStream openAggregateStream(String aggregateIdentifier, long initialSequence, long maxSequence);
    AggregateEventStream loadSnapshots(String aggregateIdentifier, long initialSequence, long maxSequence, int maxResults);

    default EventStream openStream(long token, int bufferSize) {
        return openStream(token, bufferSize, 0, false);
    }
}
