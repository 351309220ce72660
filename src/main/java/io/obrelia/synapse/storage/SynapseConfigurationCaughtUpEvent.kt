/*
 * A singleton with no state, so every reference is the same instance.
 */
package io.obrelia.synapse.storage

object SynapseConfigurationCaughtUpEvent
