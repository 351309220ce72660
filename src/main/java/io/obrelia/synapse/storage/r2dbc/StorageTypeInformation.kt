/*
 * Maps one row of storage_type_information, recording which StorageType is in use.
 */
package io.obrelia.synapse.storage.r2dbc

import org.springframework.data.annotation.Id
import org.springframework.data.relational.core.mapping.Column
import org.springframework.data.relational.core.mapping.Table

@Table("storage_type_information")
class StorageTypeInformation(
    @Column
    var storageType: StorageType,
) {
        /**
         * Zero marks the entity as new, so save inserts it.
         */
        @Id
        var id: Long = 0L
}
