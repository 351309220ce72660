/*
 * Base for storages that rewrite an authentication's sensitive data: mask gives
 * replaceSensitiveData the component's encrypt function, unmask gives it decrypt.
 */
package io.obrelia.synapse.storage.axonserver

import io.obrelia.synapse.base.PersistedAuthentication
import io.obrelia.synapse.base.SensitiveDataEncryptionComponent

open class MaskedAuthenticationStorage<T : PersistedAuthentication>(
        private val sensitiveDataEncryptionComponent: SensitiveDataEncryptionComponent
) {

    /**
     * The cast to T is unchecked and holds only if replaceSensitiveData returns the same type.
     */
    @Suppress("UNCHECKED_CAST")
    protected fun mask(authentication: T): T = authentication.replaceSensitiveData(
            sensitiveDataEncryptionComponent::encryptSensitiveData) as T

    @Suppress("UNCHECKED_CAST")
    protected fun unmask(authentication: T): T = authentication.replaceSensitiveData(
            sensitiveDataEncryptionComponent::decryptSensitiveData) as T

    /**
     * Distinct JVM names keep these extensions from clashing with mask(T) and unmask(T).
     */
    @JvmName("masked")
    protected fun T.mask(): T = mask(this)

    @JvmName("unmasked")
    protected fun T.unmask(): T = unmask(this)
}
