package io.obrelia.synapse.exception

/**
 * Throwing this exception allows the retry mechanism to continue, assuming that retries will succeed.
 */
class TransientException(message: String?) : RuntimeException(message)
