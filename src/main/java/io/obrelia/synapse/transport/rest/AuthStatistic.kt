/*
 * Mutable counters of authentication records: unreadable ones and the total.
 */
package io.obrelia.synapse.transport.rest

data class AuthStatistic(var unreadable:Int = 0, var total:Int=0)
