/*
 * Event asking for the given handler to be stopped; equality follows the handler.
 */
package io.obrelia.synapse

data class HandlerStopRequestedEvent(val handler: Handler)
