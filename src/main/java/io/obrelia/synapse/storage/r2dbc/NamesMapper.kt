/*
 * Converts between a comma-joined string and a set of names, mapping null and an empty set to each
 * other; duplicates collapse.
 */
package io.obrelia.synapse.storage.r2dbc

internal object NamesMapper {

    @JvmStatic
    fun map(names: String?): Set<String> {
        return if (names != null) {
            names.split(",").toSet()
        } else {
            emptySet()
        }
    }

    @JvmStatic
    fun map(names: Set<String>): String? {
        return if (names.isEmpty()) null else names.joinToString(",")
    }
}
