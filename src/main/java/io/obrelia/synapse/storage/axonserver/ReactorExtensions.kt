/*
 * Adds subscribeAnd to Flux and Mono. It passes three callbacks to Reactor's subscribe, and each
 * has a no-op default, so callers name only the callbacks they need.
 */
package io.obrelia.synapse.storage.axonserver

import java.util.function.Consumer
import reactor.core.Disposable
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

/**
 * Because an onError consumer is always passed, the default one takes the error silently and
 * Reactor reports none. onSuccess runs on completion.
 */
fun <T> Flux<T>.subscribeAnd(
    onNext: Consumer<in T> = Consumer { _ -> },
    onError: Consumer<in Throwable> = Consumer { _ -> },
    onSuccess: Runnable = Runnable({})
): Disposable = subscribe(onNext, onError, onSuccess)

fun <T> Mono<T>.subscribeAnd(
    onNext: Consumer<in T> = Consumer { _ -> },
    onError: Consumer<in Throwable> = Consumer { _ -> },
    onSuccess: Runnable = Runnable({})
): Disposable = subscribe(onNext, onError, onSuccess)
