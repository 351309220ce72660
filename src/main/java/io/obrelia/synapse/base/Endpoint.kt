/*
 * Describes how to reach a handler: a URL, a type name and free-form string options.
 */
package io.obrelia.synapse.base

interface Endpoint {
    fun url(): String
    fun type(): String
    fun options(): Map<String, String>
}
