/*
 * Base of stored authentications: an id, plus replaceSensitiveData, which passes sensitive strings
 * through replacementFunction.
 */
package io.obrelia.synapse.storage.model

interface PersistedAuthentication {
    val id: String
    fun <T : PersistedAuthentication> replaceSensitiveData(replacementFunction: (String) -> String): T
}
