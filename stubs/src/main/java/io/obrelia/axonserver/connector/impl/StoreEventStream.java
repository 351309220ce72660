// Stand-in for the message server's client library (see README): written from the program's calls.
package io.obrelia.axonserver.connector.impl;

import io.obrelia.axonserver.connector.event.EventStream;
import io.obrelia.axonserver.grpc.event.EventWithToken;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** An event stream that the event store feeds with each event after the stream's start token. */
class StoreEventStream extends BufferedResultStream<EventWithToken> implements EventStream {
    private final Set<String> excluded = ConcurrentHashMap.newKeySet();

    @Override
    public void excludePayloadType(String payloadType, String revision) {
        excluded.add(payloadType + "/" + revision);
    }

    @Override
    public EventWithToken peek() {
        skipExcluded();
        return super.peek();
    }

    @Override
    public EventWithToken nextIfAvailable() {
        skipExcluded();
        return super.nextIfAvailable();
    }

    private void skipExcluded() {
        EventWithToken head;
        while ((head = super.peek()) != null
                && excluded.contains(head.getEvent().getPayload().getType() + "/" + head.getEvent().getPayload().getRevision())) {
            super.nextIfAvailable();
        }
    }
}
