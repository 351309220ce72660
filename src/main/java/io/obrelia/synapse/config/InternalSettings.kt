/*
 * Immutable settings filled by constructor binding; any property left unset keeps its default, and
 * token stays null.
 */
package io.obrelia.synapse.config

import org.springframework.boot.context.properties.ConstructorBinding

@ConstructorBinding
data class InternalSettings(
    val context: String = "_admin",
    val clientId: String = "unspecifiedSynapseInstance",
    val componentName: String = "synapse",
    val token: String?=null
)
