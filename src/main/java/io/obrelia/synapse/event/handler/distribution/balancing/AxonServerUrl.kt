package io.obrelia.synapse.event.handler.distribution.balancing

/**
 * Extract the part before the first ':' from an Axon Server address, otherwise returns passed string.
 */
fun String.host() = if (this.contains(':')) this.substring(0, this.indexOf(':')) else this
