/*
 * Application event carrying the handler of a subscription reported as updated.
 */
package io.obrelia.synapse.event.handler.distribution

import io.obrelia.synapse.Handler

data class HandlerRedefinedEvent(val handler: Handler)
