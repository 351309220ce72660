package io.obrelia.synapse.exception

/**
 * Error codes as the server and Synapse exchange them, each with the HTTP status that Synapse
 * answers with.
 */
enum class ErrorCode(private val code: String, private val httpStatus: Int) {
    /**
     * find matches codes by substring in declaration order, so no code may be contained in
     * another.
     */
    INVALID_REQUEST("OBRELIA-4000", 400),
    OTHER("OBRELIA-5000", 500);

    fun code(): String = code

    fun httpStatus(): Int = httpStatus

    companion object {
        /**
         * The code that the text holds, or null when it holds none.
         */
        fun find(text: String?): ErrorCode? =
            if (text.isNullOrBlank()) null else values().firstOrNull { text.contains(it.code) }

        /**
         * The code of a description such as "[OBRELIA-4000] ...", OTHER when it holds no known code.
         */
        fun infer(description: String): ErrorCode = find(description) ?: OTHER

        /**
         * Any IllegalArgumentException maps to INVALID_REQUEST and so to status 400.
         */
        fun fromException(e: Throwable): ErrorCode = when (e) {
            is MessagingException -> e.errorCode()
            is IllegalArgumentException -> INVALID_REQUEST
            else -> OTHER
        }
    }
}
