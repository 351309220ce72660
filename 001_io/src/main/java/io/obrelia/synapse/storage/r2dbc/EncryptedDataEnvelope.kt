/*
 * Holds an encrypted payload's three String parts together as one immutable value.
 */
package io.obrelia.synapse.storage.r2dbc

data class EncryptedDataEnvelope(
    val encryptedData: String,
    val associatedData: String,
    val iv: String
)
