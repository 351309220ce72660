/*
 * Holds encrypted data together with its associated data and IV as strings.
 */
package io.obrelia.synapse.security

data class EncryptedDataEnvelope(val encryptedData: String, val associatedData: String, val iv: String)
