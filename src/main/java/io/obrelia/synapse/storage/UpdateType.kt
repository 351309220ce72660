/*
 * Kinds of change returned by each subscription update's type() method.
 */
package io.obrelia.synapse.storage

enum class UpdateType {
    ADD,
    UPDATE,
    DELETE
}
