// Stand-in for the message server's client library (see README): written from the program's calls.
package io.obrelia.axonserver.connector.event;

import io.obrelia.axonserver.grpc.event.Event;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/** An aggregate's events in sequence order. */
public interface AggregateEventStream {
    Event next() throws InterruptedException;
    boolean hasNext();
    void cancel();

    default Stream<Event> asStream() {
        Spliterator<Event> spliterator = new Spliterators.AbstractSpliterator<>(Long.MAX_VALUE, Spliterator.ORDERED) {
            @Override
            public boolean tryAdvance(Consumer<? super Event> action) {
                if (!hasNext()) {
                    return false;
                }
                try {
                    action.accept(next());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
                return true;
            }
        };
        return StreamSupport.stream(spliterator, false).onClose(this::cancel);
    }
}
