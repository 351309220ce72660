/*
 * Encrypts strings with AES-GCM under one 128-bit key, which is read from Base64 configuration at
 * construction, and wraps the result in a JSON envelope. Each encryption draws a fresh random IV
 * and a random associated-data block. The envelope carries the ciphertext, the associated data and
 * the IV as Base64 strings. Decryption parses the envelope and rejects blank fields, malformed
 * Base64 and wrong lengths. The GCM tag check then rejects data sealed under another key or
 * altered. Input problems surface as IllegalArgumentException, which also covers a blank decrypted
 * plaintext.
 */
package io.obrelia.synapse.security

import com.fasterxml.jackson.databind.ObjectMapper

import io.obrelia.synapse.base.SensitiveDataEncryptionComponent
import io.obrelia.synapse.config.SynapseProperties

import java.security.SecureRandom

import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.springframework.util.Base64Utils
import org.springframework.util.StringUtils

class AESSensitiveDataEncryptionComponent(
    private val synapseProperties: SynapseProperties,
    private val objectMapper: ObjectMapper,
) : SensitiveDataEncryptionComponent {

    /**
     * Assigned once in init. A bad key configuration makes construction itself throw.
     */
    private var secretKey: SecretKey

    // Base 64 conversions
    private fun ByteArray.toBase64String() = Base64Utils.encodeToString(this)

    init
    {
        this.secretKey = getGlobalKey()
    }

    override fun encryptSensitiveData(sensitiveData: String): String {
        // A fresh random IV on every call keeps each key and IV pair unique, which GCM needs to
        // stay confidential and keep its tag meaningful.
        val iv = ByteArray(GCM_IV_LENGTH_BYTES)
        SecureRandom().nextBytes(iv)
        val associatedData = ByteArray(RANDOM_AAD_LENGTH_BYTES)
        SecureRandom().nextBytes(associatedData)
        // GCMParameterSpec takes the tag length in bits, so the byte constant is multiplied by 8.
        // A 16-byte tag, for example, becomes 128.
        val gcmParameterSpec = GCMParameterSpec(GCM_TAG_LENGTH_BYTES * Byte.SIZE_BITS, iv)

        val cipher = getCipherInstance()
        cipher.init(Cipher.ENCRYPT_MODE, this.secretKey, gcmParameterSpec)
        // AAD must be fed before doFinal. It is authenticated but not encrypted, so decryption has
        // to feed the same bytes, which is why they travel in the envelope.
        cipher.updateAAD(associatedData)

        // encodeToByteArray uses UTF-8, matching the UTF-8 decode on the way back. The output
        // holds the ciphertext with the GCM tag appended.
        val cipherText = cipher.doFinal(sensitiveData.encodeToByteArray())
        val envelope = EncryptedDataEnvelope(
            encryptedData = cipherText.toBase64String(),
            associatedData = associatedData.toBase64String(),
            iv = iv.toBase64String(),
        )
        return objectMapper.writer().writeValueAsString(envelope)
    }

    override fun decryptSensitiveData(encryptedDataEnvelopeJson: String): String {
        // hasText rejects both empty and whitespace-only input.
        if (!StringUtils.hasText(encryptedDataEnvelopeJson)) {
            throw IllegalArgumentException("Cannot decrypt empty message")
        }
        val envelope: EncryptedDataEnvelope? = try {
            objectMapper.readerFor(EncryptedDataEnvelope::class.java).readValue(encryptedDataEnvelopeJson)
        }
        catch(e: Exception) {
            // The parse exception is dropped, and only this message propagates.
            throw IllegalArgumentException("Token was not readable")
        }
        if(envelope == null) {
            throw IllegalArgumentException("ciphertext did not contain an envelope")
        } else if (!StringUtils.hasText(envelope.encryptedData)) {
            throw IllegalArgumentException("Base64 encoded cyphertext must not be empty")
        } else if (!StringUtils.hasText(envelope.associatedData)) {
            throw IllegalArgumentException("Base64 encoded associatedData must not be empty")
        } else if (!StringUtils.hasText(envelope.iv)) {
            throw IllegalArgumentException("Base64 encoded iv must not be empty")
        } else {
            val encryptedData = try {
                Base64Utils.decodeFromString(envelope.encryptedData)
            }
            catch(e: Exception) {
                throw IllegalArgumentException("Token contained malformed encryptedData")
            }
            val associatedData = try {
                Base64Utils.decodeFromString(envelope.associatedData)
            }
            catch(e: Exception) {
                throw IllegalArgumentException("Token contained malformed associatedData")
            }
            val iv = try {
                Base64Utils.decodeFromString(envelope.iv)
            }
            catch(e: Exception) {
                throw IllegalArgumentException("Token contained malformed iv")
            }
            if(encryptedData.isEmpty()) {
                throw IllegalArgumentException("Encrypted data must not be empty")
            }
            // The AAD and IV must have exactly the lengths that encryptSensitiveData generates.
            // Ciphertext gets only a non-empty check because its length follows the plaintext.
            if(associatedData.size != RANDOM_AAD_LENGTH_BYTES) {
                throw IllegalArgumentException("Associated data of wrong length")
            }
            if(iv.size != GCM_IV_LENGTH_BYTES) {
                throw IllegalArgumentException("Initialization vector of wrong length")
            }
            val gcmParameterSpec = GCMParameterSpec(GCM_TAG_LENGTH_BYTES * Byte.SIZE_BITS, iv)
            val cipher = getCipherInstance()
            cipher.init(Cipher.DECRYPT_MODE, this.secretKey, gcmParameterSpec);
            cipher.updateAAD(associatedData)

            // The tag covers both the ciphertext and the AAD, so an altered field of either fails
            // here, just as a wrong key does.
            val plaintextByteArray = try {
                cipher.doFinal(encryptedData)
            } catch (e: AEADBadTagException) {
                throw IllegalArgumentException("Token was encrypted with different key or was tampered with")
            }

            val plaintext = String(plaintextByteArray, Charsets.UTF_8)
            // Whitespace-only text is rejected as well, even when it decrypted correctly.
            if(!StringUtils.hasText(plaintext)) {
                throw IllegalArgumentException("Plaintext must not be empty")
            } else {
                return plaintext
            }
        }
    }

    /**
     * GCM does not pad; Java 17 knows the transformation only by the name NoPadding.
     */
    private fun getCipherInstance() = Cipher.getInstance("AES/GCM/NoPadding")

    private fun getGlobalKey(): SecretKey {
        // This runs during construction, so a missing key prevents the component from being
        // created.
        if (!StringUtils.hasText(synapseProperties.auth.sensitiveDataEncryptionKey)) {
            throw IllegalArgumentException("If authentication is configured, the sensitiveDataEncryptionKey cannot be empty");
        }
        val key = try {
            // The !! cannot fail because the hasText check above has already ruled out null.
            Base64Utils.decodeFromString(synapseProperties.auth.sensitiveDataEncryptionKey!!)
        } catch (e: IllegalArgumentException) {
            throw IllegalArgumentException("Could not parse global key")
        }
        // 16 bytes are 128 bits, so 24- and 32-byte AES keys are rejected as well.
        if (key.size != 16) {
            throw IllegalArgumentException("The provided sensitiveDataEncryptionKey has to be a Base64 representation of a 128 bit AES key")
        }
        return SecretKeySpec(key, "AES")
    }
}
