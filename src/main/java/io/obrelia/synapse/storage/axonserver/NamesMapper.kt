/*
 * Converts between a comma-joined string and a set of names, mapping null to an empty set and an
 * empty set back to null.
 */
package io.obrelia.synapse.storage.axonserver

object NamesMapper {

    @JvmStatic
    fun map(names: String?): Set<String> = names?.split(",")?.toSet() ?: emptySet()

    @JvmStatic
    fun map(names: Set<String>): String? = if (names.isEmpty()) null else names.joinToString(",")
}
