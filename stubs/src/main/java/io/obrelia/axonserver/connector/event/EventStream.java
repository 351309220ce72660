// Stand-in for the message server's client library (see README): written from the program's calls.
package io.obrelia.axonserver.connector.event;

import io.obrelia.axonserver.connector.ResultStream;
import io.obrelia.axonserver.grpc.event.EventWithToken;

public interface EventStream extends ResultStream<EventWithToken> {
    /** Later events with this payload type and revision are no longer sent on this stream. */
    void excludePayloadType(String payloadType, String revision);
}
