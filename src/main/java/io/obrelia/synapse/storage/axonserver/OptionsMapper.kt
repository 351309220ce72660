/*
 * Converts option maps to and from JSON text with one shared Jackson ObjectMapper, mapping null to
 * an empty map and an empty map back to null.
 */
package io.obrelia.synapse.storage.axonserver

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper

object OptionsMapper {

    private val objectMapper = ObjectMapper()

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun map(options: String?): Map<String, String> = if (options == null)
        emptyMap()
    else
        try {
            // The values are not checked to be strings, and malformed JSON is printed and yields
            // an empty map.
            objectMapper.readValue(options, Map::class.java) as Map<String, String>
        } catch (e: JsonProcessingException) {
            e.printStackTrace()
            emptyMap()
        }

    @JvmStatic
    fun map(options: Map<String, String>): String? = try {
        if (options.isEmpty()) null else objectMapper.writeValueAsString(options)
    } catch (e: JsonProcessingException) {
        throw RuntimeException(e)
    }
}
