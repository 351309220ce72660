package io.obrelia.synapse.event.dispatcher

/**
 * An incoming request, that is provided with an authentication token.
 */
interface AuthenticableRequest {

    /**
     * Optional authentication token.
     */
    var authenticationToken: String?

}
