// Stand-in for the message server's client library (see README): written from the program's calls.
package io.obrelia.axonserver.connector;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

/** A stream of results that the consumer reads at its own pace. */
public interface ResultStream<T> {
    T peek();
    T nextIfAvailable();
    T nextIfAvailable(long timeout, TimeUnit unit) throws InterruptedException;
    T next() throws InterruptedException;
    /** The callback runs on the server's own threads whenever a result arrives or the stream ends. */
    void onAvailable(Runnable callback);
    void close();
    /** True once the stream has ended and every result in it has been read. */
    boolean isClosed();
    Optional<Throwable> getError();
}
