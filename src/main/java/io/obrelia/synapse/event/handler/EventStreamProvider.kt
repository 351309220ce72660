/*
 * Opens an event stream for a client identity, starting from the given token.
 */
package io.obrelia.synapse.event.handler

import io.obrelia.axonserver.connector.event.EventStream
import io.obrelia.synapse.ClientIdentification

interface EventStreamProvider {
    fun openStream(clientIdentification: ClientIdentification, token: Long): EventStream
}
