/*
 * Identifies the aggregate an event belongs to, with its sequence number.
 */
package io.obrelia.synapse.event.dispatcher

interface Aggregate {

    fun identifier(): String

    fun type(): String

    fun sequenceNumber(): Long

}
