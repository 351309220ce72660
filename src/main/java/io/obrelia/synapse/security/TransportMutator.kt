package io.obrelia.synapse.security

/**
 * Returns a changed version of a transport object.
 */
interface TransportMutator<T> {
    fun mutate(t: T): T
}
