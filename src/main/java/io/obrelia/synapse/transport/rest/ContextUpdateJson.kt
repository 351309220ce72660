/*
 * Carries a context string plus add and delete flags, defaulting to add only.
 */
package io.obrelia.synapse.transport.rest

data class ContextUpdateJson(val context: String,
                             val isAdd: Boolean = true,
                             val isDelete: Boolean = false)
