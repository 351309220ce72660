/*
 * Reads the credential string from the reactive security context, and masks token strings so that
 * only a short prefix stays readable.
 */
package io.obrelia.synapse.security

import java.util.UUID
import org.springframework.security.core.context.ReactiveSecurityContextHolder
import reactor.core.publisher.Mono

fun getCurrentToken() =
    ReactiveSecurityContextHolder.getContext()
        .flatMap { c -> Mono.justOrEmpty(c.authentication) }
        .mapNotNull { a -> a.credentials as String? }

val uuidReplacementRegex = Regex("[^-]")

fun maskToken(token: String): String {
    try {
        UUID.fromString(token)
    } catch (exception: IllegalArgumentException) {
        return "MASKED-TOKEN" // not a UUID
    }

    // For a UUID such as 123e4567-e89b-..., this keeps 123e and turns every later non-hyphen
    // character into X.
    val plainPart = token.substring(0, 4)
    val maskedPart = token.substring(4).replace(uuidReplacementRegex, "X")
    return plainPart + maskedPart
}
