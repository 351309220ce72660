/*
 * A batch of event requests published under one context and token.
 */
package io.obrelia.synapse.event.dispatcher

interface ListOfEventRequests : Contextful, AuthenticableRequest {

    fun requests(): Iterable<EventRequest>

}
