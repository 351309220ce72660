/*
 * Identifies a Synapse instance by id; equality compares the id.
 */
package io.obrelia.synapse

data class SynapseInstance(val id: String)
