/*
 * Returns a new random UUID string, freshly generated on each call.
 */
package io.obrelia.synapse

import java.util.UUID
import org.springframework.stereotype.Component

@Component
class UuidIdentifierFactory : IdentifierFactory {
    override fun invoke(): String {
        return UUID.randomUUID().toString()
    }
}
