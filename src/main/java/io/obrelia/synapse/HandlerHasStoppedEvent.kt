/*
 * Event recording that the given handler has stopped; equality follows the handler.
 */
package io.obrelia.synapse

data class HandlerHasStoppedEvent(val handler: Handler)
