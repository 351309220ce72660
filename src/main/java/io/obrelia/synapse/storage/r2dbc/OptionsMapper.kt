/*
 * Converts between a JSON object string and a string map using one shared Jackson ObjectMapper,
 * mapping null and an empty map to each other.
 */
package io.obrelia.synapse.storage.r2dbc

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper

internal object OptionsMapper {

    private val objectMapper = ObjectMapper()

    @JvmStatic
    fun map(options: String?): Map<String, String> =
        if (options == null) {
            emptyMap()
        } else {
            try {
                @Suppress("UNCHECKED_CAST")
                objectMapper.readValue(options, Map::class.java) as Map<String, String>
            } catch (e: JsonProcessingException) {
                // Malformed JSON is printed to stderr and yields an empty map rather than failing
                // the read.
                e.printStackTrace()
                emptyMap()
            }
        }

    @JvmStatic
    fun map(options: Map<String, String>): String? = try {
        if (options.isEmpty())  null else objectMapper.writeValueAsString(options)
    } catch (e: JsonProcessingException) {
        // Write failures are rethrown unchecked, unlike read failures.
        throw RuntimeException(e)
    }
}
