/*
 * Holds the identity passed to the connection manager methods; data-class equality compares all
 * four fields, including the token.
 */
package io.obrelia.synapse

data class ClientIdentification(
    val context: String,
    val clientId: String,
    val componentName: String,
    val token: String? = null
)
