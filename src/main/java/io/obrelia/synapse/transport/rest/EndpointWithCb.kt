/*
 * Pairs a URL with an enabled flag, false by default, and an optional Resilience4j circuit
 * breaker, null by default.
 */
package io.obrelia.synapse.transport.rest

import io.github.resilience4j.circuitbreaker.CircuitBreaker

data class EndpointWithCb(val endpointEnabled: Boolean = false,
                          val url: String,
                          val circuitBreaker: CircuitBreaker? = null)
