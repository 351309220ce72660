package io.obrelia.synapse.storage.r2dbc

import org.springframework.beans.factory.annotation.Value
import org.springframework.data.annotation.Id
import org.springframework.data.annotation.Transient
import org.springframework.data.domain.Persistable
import org.springframework.data.relational.core.mapping.Table

/**
 * Persistable, so Spring Data inserts it while isNew is set and updates the row otherwise; the id is
 * always set, so it could not tell the two apart by a null id.
 */
@Table("progress_monitor")
class ProgressMonitor(id: String, index: Long, @Value("false") @Transient private val isNew: Boolean = false) : Persistable<String> {
    @Id
    private var id: String? = null

    var index: Long? = 0L

    init {
        this.id = id
        this.index = index
    }

    override fun getId(): String? = id

    override fun isNew(): Boolean = isNew
}
