/*
 * Names an endpoint type and describes it; equality compares both fields.
 */
package io.obrelia.synapse

data class EndpointType(val name: String, val description: String)
