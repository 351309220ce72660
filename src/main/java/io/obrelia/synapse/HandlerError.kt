/*
 * Describes a handler failure as a message plus an optional code.
 */
package io.obrelia.synapse

interface HandlerError {
    fun code(): String?
    fun message(): String
}
