/*
 * Subscribe overloads for Mono and Flux with named, defaulted callbacks, so callers pass only the
 * handlers they need.
 */
package io.obrelia.synapse

import java.util.function.Consumer
import reactor.core.Disposable
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

fun <T> Mono<T>.subscribeAnd(
    onNext: Consumer<in T> = Consumer {},
    onError: Consumer<in Throwable> = Consumer<Throwable> {},
    onSuccess: Runnable = Runnable {},
): Disposable {
    // onSuccess runs on completion, also for an empty Mono; the default onError consumes errors
    // without logging.
    return this.subscribe(onNext, onError, onSuccess)
}

fun <T> Flux<T>.subscribeAnd(
    onNext: Consumer<in T> = Consumer {},
    onError: Consumer<in Throwable> = Consumer<Throwable> {},
    onSuccess: Runnable = Runnable {},
): Disposable {
    return this.subscribe(onNext, onError, onSuccess)
}
