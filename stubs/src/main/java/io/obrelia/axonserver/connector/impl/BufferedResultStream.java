// Stand-in for the message server's client library (see README): written from the program's calls.
package io.obrelia.axonserver.connector.impl;

import io.obrelia.axonserver.connector.ResultStream;
import java.util.Optional;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A result stream fed by the in-memory server and read by the client. */
public class BufferedResultStream<T> implements ResultStream<T> {
    private final LinkedBlockingQueue<T> queue = new LinkedBlockingQueue<>();
    private volatile boolean completed;
    private volatile Runnable callback;

    void add(T item) {
        if (!completed) {
            queue.add(item);
            signal();
        }
    }

    void complete() {
        completed = true;
        signal();
    }

    @Override
    public T peek() {
        return queue.peek();
    }

    @Override
    public T nextIfAvailable() {
        return queue.poll();
    }

    @Override
    public T nextIfAvailable(long timeout, TimeUnit unit) throws InterruptedException {
        return queue.poll(timeout, unit);
    }

    @Override
    public T next() throws InterruptedException {
        T item;
        while ((item = queue.poll(100, TimeUnit.MILLISECONDS)) == null) {
            if (completed) {
                throw new StreamClosedException("The stream has ended");
            }
        }
        return item;
    }

    @Override
    public void onAvailable(Runnable callback) {
        this.callback = callback;
        if (!queue.isEmpty() || completed) {
            signal();
        }
    }

    @Override
    public void close() {
        if (!completed) {
            completed = true;
            queue.clear();
            closed();
            signal();
        }
    }

    /** Runs once, when the client closes the stream. */
    protected void closed() {
    }

    @Override
    public boolean isClosed() {
        return completed && queue.isEmpty();
    }

    /** The in-memory server ends its streams without errors. */
    @Override
    public Optional<Throwable> getError() {
        return Optional.empty();
    }

    private void signal() {
        Runnable current = callback;
        if (current != null) {
            InMemoryAxonServer.EXECUTOR.execute(current);
        }
    }
}
