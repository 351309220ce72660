package io.obrelia.synapse.event.handler

import java.util.Queue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import java.util.function.Function

import org.reactivestreams.Subscriber
import org.slf4j.Logger
import org.slf4j.LoggerFactory

import reactor.core.CoreSubscriber
import reactor.core.publisher.Flux
import reactor.core.publisher.FluxOperator
import reactor.core.publisher.Operators
import reactor.util.concurrent.Queues

/**
 * Function used to transform the Flux<T> provided in input to a Flux<List<T>>
 * Each request(1) from the consuming [Subscriber] (downstream) asks the upstream for up to
 * bufferMaxSize items and pushes at most one batch down.
 * On completion the remaining queued items are pushed down in batches before completing.
 *  The additional queue is needed to store the data from the upstream before sending it to the downstream
 */
class SmartBufferOperator<T : Any>(private val bufferMaxSize : Int): Function<Flux<T>, Flux<List<T>>>{

    override fun apply(upstream: Flux<T>): Flux<List<T>> {
        return SmartBufferInternalFluxOperator(upstream, bufferMaxSize)
    }

    /**
     * Each subscribe builds a fresh SmartBufferSubscriber, so queue and request state are never
     * shared between subscribers.
     */
    class SmartBufferInternalFluxOperator<T : Any>(private val upstream: Flux<out T>, private val bufferMaxSize: Int): FluxOperator<T, List<T>>(upstream) {
        override fun subscribe(downstream: CoreSubscriber<in List<T>>) {
            upstream.subscribe(SmartBufferSubscriber(downstream, bufferMaxSize))
        }
    }

    /**
     * Subscriber handling the requests made by the downstream (consuming [Subscriber])
     * handling the logic of how the data should be forwarded.
     * Extends [CoreSubscriber] from the Project Reactor lib, this improve some default behaviors of
     *  the Reactive Streams [Subscriber] of additional contracts
     */
    open class SmartBufferSubscriber<T : Any>(
        private val downstream: Subscriber<in List<T>>,
        private val bufferMaxSize: Int,
        private val queue: Queue<T> = Queues.unbounded<T>().get()
    ) : CoreSubscriber<T>, org.reactivestreams.Subscription {

        @Volatile
        private var upstreamSubscription: org.reactivestreams.Subscription? = null
        /**
         * Field updater over upstreamSubscription; the cancelled-subscription sentinel stored here
         * marks the terminal state for onComplete, onError and cancel alike.
         */
        private val s = AtomicReferenceFieldUpdater.newUpdater(
            SmartBufferSubscriber::class.java,
            org.reactivestreams.Subscription::class.java,
            "upstreamSubscription"
        )
        /**
         * True while the downstream has an outstanding request(1) not yet answered with a batch.
         */
        private val requested = AtomicBoolean()

        public override fun request(n: Long) {
            // A request is expected after each batch, and its N is always 1.
            // Any other value is signalled as an error to spot unexpected communication patterns on the subscription.
            if (!Operators.validate(n) || n != 1L) {
                // Signals the error but does not return, so the request still goes upstream if a
                // subscription exists.
                onError(IllegalArgumentException("Requested $n items, which is different than 1 allowed"))
            }
            val subscription = s.get(this)
            // We could get null as the downstream could send the request(1) unexpectedly right after subscription
            // before the onSubscribe has time to message the upstreamSubscription.
            // This add a contract requirement between subscriber, more than the ones of the Reactive Streams spec
            // [1.9] Subscriber.onSubscribe MUST be called before any other Subscriber method on the given Subscriber.
            if (subscription == null) {
                onError(IllegalStateException("No upstream subscription"))
                return
            }
            // After cancel or termination the request is silently ignored.
            if (subscription == Operators.cancelledSubscription()) {
                return
            }
            // Each downstream request(1) pulls up to bufferMaxSize more items from upstream, e.g.
            // with 100 three requests ask upstream for 300.
            subscription.request(bufferMaxSize.toLong())
            // Set before publishing so a queue that is still empty leaves the request pending for
            // the next onNext.
            requested.set(true)
            publishNextBatchIfRequestedAndNotCancelled()
        }

        public override fun onSubscribe(s: org.reactivestreams.Subscription) {
            // setOnce accepts only the first subscription; a second one is cancelled by Reactor
            // and the downstream is not notified again.
            if (Operators.setOnce(this.s, this, s)) {
                downstream.onSubscribe(this)
            }
        }

        public override fun onNext(next: T) {
            if (s.get(this) == Operators.cancelledSubscription()) {
                Operators.onNextDropped(next, currentContext())
                return
            }
            // The queue is unbounded by default, so items arriving while no request is pending
            // accumulate here.
            queue.offer(next)
            publishNextBatchIfRequested()
        }

        private fun publishNextBatchIfRequestedAndNotCancelled() {
            if (s.get(this) == Operators.cancelledSubscription()) {
                return
            }
            publishNextBatchIfRequested()
        }

        private fun publishNextBatchIfRequested() {
            // getAndSet clears the flag atomically so concurrent callers cannot both emit a batch
            // for one request.
            if (requested.getAndSet(false)) {
                val published: Boolean = publishNextBatch()
                if (!published) {
                    // Nothing was queued, so the request stays pending instead of being lost. An
                    // item queued meanwhile by onNext, which found no request pending, is
                    // published now.
                    requested.set(true)
                    if (queue.isNotEmpty()) publishNextBatchIfRequested()
                }
            }
        }

        /**
         * @return true if a batch has been published, false otherwise
         */
        private fun publishNextBatch(): Boolean {
            // Drains at most bufferMaxSize items, e.g. 250 queued with size 100 gives batches of
            // 100, 100, 50 across three requests.
            val result: MutableList<T> = ArrayList(bufferMaxSize)
            while (result.size < bufferMaxSize) {
                val o = queue.poll()
                if (o == null) {
                    break
                }
                result.add(o)
            }
            if (result.isEmpty()) {
                return false
            }
            downstream.onNext(result)
            return true
        }

        public override fun onComplete() {
            // Swapping in the cancelled sentinel first makes later onNext calls drop their items
            // and stops a second terminal signal.
            if (s.getAndSet(this, Operators.cancelledSubscription()) === Operators.cancelledSubscription()) {
                logger.debug("Subscription already cancelled")
                return
            }
            // Flushes all remaining items regardless of downstream requests, emitting several
            // batches in a row if needed.
            while (!queue.isEmpty()) {
                publishNextBatch()
            }
            downstream.onComplete()
        }

        public override fun onError(error: Throwable) {
            // A second terminal signal is reported to Reactor's dropped-error hook rather than
            // sent downstream.
            if (s.getAndSet(this, Operators.cancelledSubscription()) === Operators.cancelledSubscription()) {
                Operators.onErrorDropped(error, currentContext())
                return
            }
            // Queued items are discarded; the downstream gets only the error.
            queue.clear()
            downstream.onError(error)
        }

        override fun cancel() {
            Operators.terminate(s, this)
        }
    }

    companion object {
        val logger: Logger = LoggerFactory.getLogger(SmartBufferOperator::class.java)
    }
}
