package io.obrelia.synapse.exception

/**
 * A failure that carries an error code; without a known code it counts as OTHER.
 */
open class MessagingException(private val errorCode: ErrorCode?, message: String?) : RuntimeException(message) {
    /**
     * Never returns null, so callers need no fallback of their own.
     */
    fun errorCode(): ErrorCode = errorCode ?: ErrorCode.OTHER
}
