/*
 * Kinds of storage backend a StorageTypeInformation row can record.
 */
package io.obrelia.synapse.storage.r2dbc

enum class StorageType {
    LOCAL,
    AXONSERVER
}
