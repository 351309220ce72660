/*
 * Converts payloads between Jackson trees, raw bytes and Spring Resources, and turns error bodies
 * into MessagingException. The extension functions forward to JsonUtils, whose byte conversions
 * share one ObjectMapper. Empty bytes read as null, and null or NullNode write as empty bytes.
 */
package io.obrelia.synapse.transport.rest

import com.fasterxml.jackson.core.JacksonException
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.NullNode
import com.fasterxml.jackson.databind.node.TextNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import io.obrelia.synapse.exception.ErrorCode
import io.obrelia.synapse.exception.MessagingException
import io.obrelia.synapse.model.Error
import java.io.IOException
import kotlin.text.Charsets
import org.springframework.core.io.ByteArrayResource
import org.springframework.core.io.Resource

fun Resource?.asJson(): Any? = JsonUtils.asJson(this)
fun ByteArray.asJson(): Any? = JsonUtils.asJson(this)
fun Any?.asBytes(): ByteArray = JsonUtils.asBytes(this)
fun Any?.resource(): Resource = JsonUtils.resource(this)

object JsonUtils {
    private val objectMapper = ObjectMapper()

    fun resource(payload: Any?): Resource {
        try {
            // A fresh mapper is used here, and a null payload is written as the JSON text null.
            return ByteArrayResource(ObjectMapper().writeValueAsBytes(payload))
        } catch (e: JsonProcessingException) {
            throw RuntimeException(e)
        }
    }

    @JvmStatic
    fun asJson(payloadData: Resource?): Any? {
        return payloadData?.let {
            try {
                // This return leaves asJson itself from inside the let lambda, and a null Resource
                // skips the block and yields null.
                return asJson(payloadData.inputStream.readAllBytes())
            } catch (e: IOException) {
                throw RuntimeException(e)
            }
        }
    }

    fun createError(bytes: ByteArray, defaultErrorCode: ErrorCode): MessagingException = createError(String(bytes, Charsets.UTF_8), defaultErrorCode)

    fun createError(e: String, defaultErrorCode: ErrorCode): MessagingException {
        val mapper = jacksonObjectMapper().setDefaultLeniency(true)
        try {
            // If the body doesn't parse as an Error, for example plain text or HTML, the raw text
            // becomes the message under defaultErrorCode.
            val errorMessage = mapper.readValue(e, Error::class.java)
            return MessagingException( ErrorCode.find(errorMessage.getCode()), errorMessage.getMessage())
        } catch (ex: JacksonException) {
            return MessagingException(defaultErrorCode, e)
        }
    }

    @JvmStatic
    fun asJson(bytes: ByteArray): Any? {
        try {
            // Only the first byte decides: '{' gives a JsonNode, '[' an ArrayNode, and anything
            // else the text decoded as UTF-8, so a bare number stays a String.
            return if (bytes.isEmpty()) {
                null
            }
            else if (bytes[0] == '{'.code.toByte()) {
                objectMapper.readValue(bytes, JsonNode::class.java)
            }
            else if (bytes[0] == '['.code.toByte()) {
                objectMapper.readValue(bytes, ArrayNode::class.java)
            } else {
                String(bytes)
            }
        } catch (e: IOException) {
            throw RuntimeException(e)
        }
    }
    @JvmStatic
    fun asBytes(value: Any?): ByteArray {
        // Strings and text nodes are written unquoted, so "ok" becomes two bytes, which asJson
        // reads back as the String "ok".
        return when (value) {
            null -> ByteArray(0)
            is NullNode -> ByteArray(0)
            is TextNode -> value.textValue().toByteArray()
            is String -> value.toByteArray()
            else -> try {
                objectMapper.writeValueAsBytes(value)
            } catch (e: JsonProcessingException) {
                throw RuntimeException(e)
            }
        }

    }
}
