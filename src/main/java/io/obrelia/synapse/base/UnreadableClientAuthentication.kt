/*
 * Wraps a client authentication and delegates every member to it, but reports it as not readable.
 */
package io.obrelia.synapse.base

class UnreadableClientAuthentication(auth: ClientAuthentication) : ClientAuthentication by auth {
    override val isReadable: Boolean
        get() = false
}
