/*
 * Wraps a token server authentication and delegates to it, but marks it unreadable and throws
 * whenever its token is read.
 */
package io.obrelia.synapse.base

class UnreadableTokenServerAuthentication(auth: TokenServerAuthenticationBase) : TokenServerAuthenticationBase by auth {
    override val isReadable: Boolean
        get() = false

    override val axonServerToken: String
        get() = throw UnsupportedOperationException("Unreadable token")
}
