// Stand-in for the message server's client library (see README): written from the program's calls.
package io.obrelia.axonserver.connector.control;

import java.util.concurrent.CompletableFuture;

/** Implemented by the client: carries out what the server asks of an event processor. */
public interface ProcessorInstructionHandler {
    CompletableFuture<Boolean> releaseSegment(int segmentId);
    CompletableFuture<Boolean> splitSegment(int segmentId);
    CompletableFuture<Boolean> mergeSegment(int segmentId);
    CompletableFuture<Void> pauseProcessor();
    CompletableFuture<Void> startProcessor();
}
