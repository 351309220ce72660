package io.obrelia.synapse.security

/**
 * Length of the GCM IV in bytes.
 */
const val GCM_IV_LENGTH_BYTES = 12
/**
 * Length of the AES GCM authentication tag in bytes.
 */
const val GCM_TAG_LENGTH_BYTES = 16
/**
 * Length of the random AAD in bytes.
 */
const val RANDOM_AAD_LENGTH_BYTES = 16
