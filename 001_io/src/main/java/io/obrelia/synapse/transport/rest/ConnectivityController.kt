package io.obrelia.synapse.transport.rest

import io.github.resilience4j.circuitbreaker.CircuitBreaker

fun aggregate(acc: EndpointsStatistic, endpointWithCb: EndpointWithCb): EndpointsStatistic {
    when {
        // The order matters: a disabled endpoint counts as disabled whatever its circuit breaker
        // state is.
        !endpointWithCb.endpointEnabled -> acc.disabled++
        endpointWithCb.isOpen() -> acc.unreachable++
        endpointWithCb.isClosed() -> acc.reachable++
        else -> acc.unknown++
    }
    // The accumulator is changed in place and returned, so it fits a fold or reduce.
    return acc
}

fun EndpointWithCb.isClosed(): Boolean =
    endpointEnabled && CircuitBreaker.State.CLOSED == circuitBreaker?.state

fun EndpointWithCb.isOpen(): Boolean =
    endpointEnabled && CircuitBreaker.State.OPEN == circuitBreaker?.state
