package io.obrelia.synapse.exception

/**
 * Throwing this exception will force the retry mechanism to immediately stop,
 * assuming that further retries will be futile.
 */
class NonTransientException(message: String?) : RuntimeException(message)
