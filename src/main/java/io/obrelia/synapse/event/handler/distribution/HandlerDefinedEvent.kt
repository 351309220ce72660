/*
 * Application event naming a handler to add to the tracked set.
 */
package io.obrelia.synapse.event.handler.distribution

import io.obrelia.synapse.Handler

data class HandlerDefinedEvent(val handler: Handler)
