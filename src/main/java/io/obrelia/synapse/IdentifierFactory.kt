/*
 * Source of string identifiers, called directly as a function.
 */
package io.obrelia.synapse

interface IdentifierFactory {
    operator fun invoke(): String
}
