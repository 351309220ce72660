package io.obrelia.synapse.storage.r2dbc

import org.springframework.data.annotation.Id
import org.springframework.data.relational.core.mapping.Table

/**
 * Not Persistable, so Spring Data picks insert or update from whether id is null.
 */
@Table("progress_monitor")
class ProgressMonitor(id: String, index: Long) {
    @Id
    private var id: String? = null

    var index: Long? = 0L

    init {
        this.id = id
        this.index = index
    }
}
