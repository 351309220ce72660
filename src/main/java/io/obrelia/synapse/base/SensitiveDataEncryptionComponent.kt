/*
 * Turns a sensitive string into an encrypted string and reverses it.
 */
package io.obrelia.synapse.base

interface SensitiveDataEncryptionComponent {
    fun encryptSensitiveData(sensitiveData: String): String
    fun decryptSensitiveData(encryptedDataEnvelopeJson: String): String
}
