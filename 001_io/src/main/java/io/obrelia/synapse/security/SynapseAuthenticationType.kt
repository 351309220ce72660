/*
 * Authentication methods a client authentication record can declare: a token or TLS.
 */
package io.obrelia.synapse.security

enum class SynapseAuthenticationType {
    TOKEN, TLS
}
