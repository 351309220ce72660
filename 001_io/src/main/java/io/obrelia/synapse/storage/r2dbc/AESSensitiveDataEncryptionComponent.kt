/*
 * Encrypts strings with AES in GCM mode under one 128-bit key, which is decoded from configuration
 * once at construction, so a missing or malformed key makes construction fail. Encryption draws a
 * fresh random IV and random associated data for each call, then serialises the ciphertext and
 * both random values as Base64 fields of a JSON envelope. Decryption reverses this: it parses the
 * envelope, checks that each field is present, decodes it and checks its length, then runs GCM
 * with the same tag length. Bad input and tag mismatches are reported as IllegalArgumentException.
 */
package io.obrelia.synapse.storage.r2dbc

import com.fasterxml.jackson.databind.ObjectMapper
import io.obrelia.synapse.config.HttpBridgeProperties
import org.springframework.util.Base64Utils
import org.springframework.util.StringUtils
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts sensitive data using the AES algorithm with GCM mode.
 *
 * @param httpBridgeProperties the component to retrieve the global encryption key
 */
class AESSensitiveDataEncryptionComponent(
    private val httpBridgeProperties: HttpBridgeProperties,
    private val objectMapper: ObjectMapper,
) : SensitiveDataEncryptionComponent {

    private fun ByteArray.toBase64String(): String = Base64Utils.encodeToString(this)

    /**
     * Assigned only in init and not reassigned afterwards, so every call uses the same key.
     */
    private var secretKey: SecretKey

    init {
        secretKey = getGlobalKey()
    }

    /**
     * Encrypts sensitive data using the global key defined in the Application configuration.
     */
    override fun encryptSensitiveData(sensitiveData: String): String {
        // A new 12-byte IV is drawn per call because GCM must not reuse an IV under the same key;
        // decryption rejects any other IV length.
        val iv = ByteArray(12). also{ SecureRandom().nextBytes(it) }
        // The associated data is random and stored in the envelope, so decryption can feed back
        // the same 16 bytes; it is checked there for exactly that length.
        val randomAAD = ByteArray(16). also { SecureRandom().nextBytes(it) }
        // do encryption
        val gcmParameterSpec = GCMParameterSpec(16 * 8, iv)
        val cipher = getCipherInstance()
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmParameterSpec)
        // Associated data must be supplied before doFinal for it to be covered by the tag.
        cipher.updateAAD(randomAAD)
        // The result carries the 16-byte tag appended, so "abc" (3 bytes) yields 19 bytes of
        // ciphertext.
        val cipherText: ByteArray = cipher.doFinal(sensitiveData.encodeToByteArray())

        val envelope = EncryptedDataEnvelope(cipherText.toBase64String(), randomAAD.toBase64String(), iv.toBase64String())
        return objectMapper.writer().writeValueAsString(envelope)
    }

    /**
     * Decrypts sensitive data using the global key defined in the Application configuration.
     */
    override fun decryptSensitiveData(encryptedDataEnvelopeJson: String): String {
        // Blank input is rejected before any JSON parsing is attempted.
        require(StringUtils.hasText(encryptedDataEnvelopeJson)) { "Cannot decrypt empty message" }

        val envelope: EncryptedDataEnvelope? = try {
            objectMapper.readerFor(EncryptedDataEnvelope::class.java).readValue<EncryptedDataEnvelope>(encryptedDataEnvelopeJson)
        } catch (e: Exception) {
            // Any parse failure becomes this message, and the original exception is not attached.
            throw IllegalArgumentException("Token was not readable")
        }
        // Jackson returns null for the JSON literal null, which is caught here.
        require(envelope != null) { "ciphertext did not contain an envelope" }

        require(StringUtils.hasText(envelope.encryptedData)) { "Base64 encoded cyphertext must not be empty" }
        require(StringUtils.hasText(envelope.associatedData)) { "Base64 encoded associatedData must not be empty" }
        require(StringUtils.hasText(envelope.iv)) { "Base64 encoded iv must not be empty" }
        val encryptedData = try {
            Base64Utils.decodeFromString(envelope.encryptedData)
        } catch (e: Exception) {
            throw IllegalArgumentException("Token contained malformed encryptedData")
        }
        val associatedData = try {
            Base64Utils.decodeFromString(envelope.associatedData)
        } catch (e: Exception) {
            throw IllegalArgumentException("Token contained malformed associatedData")
        }
        val iv = try {
            Base64Utils.decodeFromString(envelope.iv)
        } catch (e: Exception) {
            throw IllegalArgumentException("Token contained malformed iv")
        }

        // A real ciphertext holds at least the 16 tag bytes, so an empty one cannot be valid.
        require(encryptedData.isNotEmpty()) { "Encrypted data must not be empty" }

        require(associatedData.size == 16) { "Associated data of wrong length" }
        require(iv.size == 12) { "Initialization vector of wrong length" }

        // 16 * 8 gives a 128-bit tag, which must match the tag length used in encryption.
        val gcmParameterSpec = GCMParameterSpec(16 * 8, iv)
        val cipher = getCipherInstance()
        cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmParameterSpec)
        cipher.updateAAD(associatedData)

        // A changed key, IV, associated data or ciphertext fails tag verification here; other
        // cipher exceptions are not caught.
        val plaintextByteArray = try {
            cipher.doFinal(encryptedData)
        } catch (e: AEADBadTagException) {
            throw IllegalArgumentException("Token was encrypted with different key or was tampered with")
        }
        val plaintext = String(plaintextByteArray, Charsets.UTF_8)
        // A blank plaintext is rejected even though encryption accepts one, so blank strings
        // cannot make the round trip.
        require(StringUtils.hasText(plaintext)) { "Plaintext must not be empty" }
        return plaintext
    }

    private fun getCipherInstance(): Cipher {
        // A new Cipher is made per call, so no cipher state is shared between calls.
        return Cipher.getInstance("AES/GCM/PKCS5Padding")
    }

    private fun getGlobalKey(): SecretKey {
        require(StringUtils.hasText(httpBridgeProperties.auth.sensitiveDataEncryptionKey)) {
            "If authentication is configured, the sensitiveDataEncryptionKey cannot be empty"
        }
        val globalKey = try {
            val base64EncodedGlobalKey = httpBridgeProperties.auth.sensitiveDataEncryptionKey
            // The hasText check above means the value is non-null here.
            Base64Utils.decodeFromString(base64EncodedGlobalKey!!)
        } catch (e: IllegalArgumentException) {
            throw IllegalArgumentException("Could not parse global key")
        }
        // 16 bytes make a 128-bit key; a 24-character padded Base64 string decodes to 16 bytes.
        require(globalKey.size == 16) {
            "The provided sensitiveDataEncryptionKey has to be a Base64 representation of a 128 bit AES key"
        }
        return SecretKeySpec(globalKey, "AES")
    }

}
