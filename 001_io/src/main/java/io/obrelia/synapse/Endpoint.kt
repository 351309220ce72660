/*
 * Describes a target by its URL, a type string and string options.
 */
package io.obrelia.synapse

interface Endpoint {
    fun url(): String
    fun type(): String
    fun options(): Map<String, String>
}
