/*
 * Event asking for the given handler to be run; equality follows the handler.
 */
package io.obrelia.synapse

data class HandlerRunRequestedEvent(val handler: Handler)
