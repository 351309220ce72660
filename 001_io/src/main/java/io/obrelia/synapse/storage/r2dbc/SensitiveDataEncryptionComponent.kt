package io.obrelia.synapse.storage.r2dbc

/**
 * Sizes in bytes for AES-GCM: a 12-byte nonce and a 16-byte (128-bit) authentication tag.
 */
const val GCM_IV_LENGTH_BYTES = 12
const val GCM_TAG_LENGTH_BYTES = 16
const val RANDOM_AAD_LENGTH_BYTES = 16

/**
 * Component responsible for encrypting and decrypting sensitive data before it's stored in a database.
 */
interface SensitiveDataEncryptionComponent {

    /**
     * Encrypts [sensitiveData] and returns a string to store.
     */
    fun encryptSensitiveData(sensitiveData: String): String

    /**
     * Decrypts [encryptedDataEnvelopeJson] previously stored and returns the original sensitive data.
     */
    fun decryptSensitiveData(encryptedDataEnvelopeJson: String): String
}
