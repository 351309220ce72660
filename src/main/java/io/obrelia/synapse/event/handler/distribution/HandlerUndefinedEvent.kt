/*
 * Application event naming a handler to remove from the tracked set.
 */
package io.obrelia.synapse.event.handler.distribution

import io.obrelia.synapse.Handler

data class HandlerUndefinedEvent(val handler: Handler)
