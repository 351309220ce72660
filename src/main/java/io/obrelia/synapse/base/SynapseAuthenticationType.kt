/*
 * The client authentication kinds that ClientAuthentication.authenticationType returns: token or
 * TLS.
 */
package io.obrelia.synapse.base

enum class SynapseAuthenticationType {
    TOKEN, TLS
}
