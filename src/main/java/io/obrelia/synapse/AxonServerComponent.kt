package io.obrelia.synapse

/**
 * Names a component whose connections are internal to Synapse; a data class, so the idle check can
 * find it by name.
 */
data class AxonServerComponent(val componentName: String)
