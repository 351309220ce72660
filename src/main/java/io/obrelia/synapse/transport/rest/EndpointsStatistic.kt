/*
 * Holds four mutable endpoint counters by state, each starting at zero and changeable in place.
 */
package io.obrelia.synapse.transport.rest

data class EndpointsStatistic(var disabled: Int = 0,
                              var reachable: Int = 0,
                              var unreachable: Int = 0,
                              var unknown: Int = 0)
