/*
 * Stored authentication with an id, a readable flag that defaults to true, and a way to rewrite
 * its sensitive strings.
 */
package io.obrelia.synapse.base

interface PersistedAuthentication {
    fun <T : PersistedAuthentication> replaceSensitiveData(replacementFunction: (String) -> String): T
    val id: String
    val isReadable: Boolean
        get() = true
}
