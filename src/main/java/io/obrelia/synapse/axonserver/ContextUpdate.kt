/*
 * One context change: its name and whether it was added or deleted.
 */
package io.obrelia.synapse.axonserver

interface ContextUpdate {

    fun context(): String

    val isAdd: Boolean

    val isDelete: Boolean

}
