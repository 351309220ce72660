// Stand-in for the message server's client library (see README): written from the program's calls.
package io.obrelia.axonserver.connector;

import io.obrelia.axonserver.connector.impl.InMemoryAxonServer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

/**
 * Publishes the results of a stream as they arrive, on the server's own threads; cancelling the
 * subscription closes the stream.
 */
public class ResultStreamPublisher<T> implements Publisher<T> {
    private final Supplier<ResultStream<T>> streamSupplier;

    public ResultStreamPublisher(Supplier<ResultStream<T>> streamSupplier) {
        this.streamSupplier = streamSupplier;
    }

    @Override
    public void subscribe(Subscriber<? super T> subscriber) {
        ResultStream<T> stream;
        try {
            stream = streamSupplier.get();
        } catch (RuntimeException e) {
            subscriber.onSubscribe(new Subscription() {
                @Override
                public void request(long n) {
                }

                @Override
                public void cancel() {
                }
            });
            subscriber.onError(e);
            return;
        }
        StreamSubscription<T> subscription = new StreamSubscription<>(stream, subscriber);
        subscriber.onSubscribe(subscription);
        stream.onAvailable(subscription::drain);
    }

    private static class StreamSubscription<T> implements Subscription {
        private final ResultStream<T> stream;
        private final Subscriber<? super T> subscriber;
        private final AtomicLong requested = new AtomicLong();
        private final AtomicInteger work = new AtomicInteger();
        private volatile boolean done;

        StreamSubscription(ResultStream<T> stream, Subscriber<? super T> subscriber) {
            this.stream = stream;
            this.subscriber = subscriber;
        }

        @Override
        public void request(long n) {
            if (n <= 0) {
                cancel();
                subscriber.onError(new IllegalArgumentException("Requested " + n + " items"));
                return;
            }
            requested.accumulateAndGet(n, (current, added) -> current + added < 0 ? Long.MAX_VALUE : current + added);
            drain();
        }

        @Override
        public void cancel() {
            done = true;
            stream.close();
        }

        /** Sends what is available and asked for; one thread at a time, never the caller's. */
        void drain() {
            if (work.getAndIncrement() == 0) {
                InMemoryAxonServer.EXECUTOR.execute(this::drainLoop);
            }
        }

        private void drainLoop() {
            int missed = 1;
            do {
                while (!done && requested.get() > 0) {
                    T item = stream.nextIfAvailable();
                    if (item == null) {
                        break;
                    }
                    requested.decrementAndGet();
                    subscriber.onNext(item);
                }
                if (!done && stream.isClosed()) {
                    done = true;
                    if (stream.getError().isPresent()) {
                        subscriber.onError(stream.getError().get());
                    } else {
                        subscriber.onComplete();
                    }
                }
                missed = work.addAndGet(-missed);
            } while (missed != 0);
        }
    }
}
