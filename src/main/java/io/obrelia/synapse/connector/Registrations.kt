/*
 * Keeps sets of Axon Server registrations under string keys in a concurrent map and cancels them
 * as Monos. put swaps in a key's set and returns the old set without cancelling it. cancel removes
 * one key and cancels its set; cancelAll cancels every set and then empties the map. Cancellation
 * errors are logged and dropped.
 */
package io.obrelia.synapse.connector

import io.obrelia.axonserver.connector.Registration
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono
import java.util.concurrent.ConcurrentHashMap

/**
 * In this class we keep track of all active registrations
 */
class Registrations {

    companion object {
        val logger: Logger = LoggerFactory.getLogger(Registrations::class.java)
    }

    private val active: MutableMap<String, Set<Registration>> = ConcurrentHashMap();

    fun put(key: String, registrations: Set<Registration>): Set<Registration>? {
        return active.put(key, registrations)
    }

    fun cancel(key: String): Mono<Void> {
        // An unknown key yields an empty list, so the Mono completes at once; reduce turns the
        // empty inner Monos into one completion after every cancel ends.
        return Flux.fromIterable(active.remove(key) ?: listOf())
            .flatMap { r ->
                Mono.fromFuture(r.cancel())   //wrap the future in a Mono
                    .onErrorResume { error ->
                        logger.warn("Cancelling registration failed", error.cause); Mono.empty()
                    }   //swallow the exceptions
            }
            .reduce { _, next -> next }
    }
    fun cancelAll(): Mono<Void> {
        // The set of registrations is read when cancelAll is called, not when the Mono is
        // subscribed.
        return Flux.fromIterable(active.flatMap { it.value })
            .flatMap { r ->
                Mono.fromFuture(r.cancel())   //wrap the future in a Mono
                    .onErrorResume { error ->
                        logger.warn("Cancelling registration failed", error.cause); Mono.empty()
                    }   //swallow the exceptions
            }
            .reduce { _, next -> next }
            .doOnTerminate { active.clear() }
    }
}
