/*
 * Holds the shared error message used when a context was deleted.
 */
package io.obrelia.synapse.command.handler

const val contextDeletedErrorMessage = "Context was deleted"
