/*
 * Wraps a handler id; two Handlers are equal exactly when their ids are equal.
 */
package io.obrelia.synapse

data class Handler(val id:String)
