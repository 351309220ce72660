package io.obrelia.synapse.storage.axonserver

/**
 * Unused in the lines shown here; it matches the default storage context name.
 */
private const val SYNAPSE = "synapse"
