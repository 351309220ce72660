/*
 * Base for storages that pass a persisted authentication's sensitive data through the injected
 * encryption component: mask encrypts it before writing, unmask decrypts it after reading.
 */
package io.obrelia.synapse.storage.r2dbc

import io.obrelia.synapse.storage.model.PersistedAuthentication

open class MaskedAuthenticationStorage<T : PersistedAuthentication>(
    private val sensitiveDataEncryptionComponent: SensitiveDataEncryptionComponent
) {

    protected fun mask(authentication: T): T {
        // T is erased, so this cast is not checked here.
        @Suppress("UNCHECKED_CAST")
        return authentication.replaceSensitiveData(sensitiveDataEncryptionComponent::encryptSensitiveData) as T
    }

    protected fun unmask(authentication: T): T {
        @Suppress("UNCHECKED_CAST")
        return authentication.replaceSensitiveData(sensitiveDataEncryptionComponent::decryptSensitiveData) as T
    }
}
