// Stand-in for the message server's client library (see README): written from the program's calls.
package io.obrelia.axonserver.connector.impl;

/** Thrown when a stream is read after it has ended. */
public class StreamClosedException extends RuntimeException {
    public StreamClosedException(String message) {
        super(message);
    }
}
