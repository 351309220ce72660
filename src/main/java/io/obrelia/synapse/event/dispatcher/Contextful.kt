package io.obrelia.synapse.event.dispatcher

/**
 * An incoming request, that is made to be executed on a specific context.
 */
interface Contextful {

    /**
     * Name of the context to be used.
     */
    fun context(): String

}
