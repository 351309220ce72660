/*
 * Stateless helpers that read one request header with a fallback, sort WebClient response statuses
 * into server failures versus other non-success outcomes, and guess a payload's media type from
 * its leading byte.
 */
package io.obrelia.synapse.transport.rest

import org.springframework.http.HttpHeaders
import org.springframework.web.reactive.function.client.ClientResponse
import org.springframework.web.server.ServerWebExchange

object HttpUtils {
    fun header(exchange: ServerWebExchange, name: String?, defaultValue: String): String {
        val headers = exchange.request.headers
        val values = headers[name]
        // Only the first value of a repeated header is returned, and a missing name or an empty
        // value list both give defaultValue.
        return if (values == null || values.isEmpty()) defaultValue else values[0]
    }

    fun serverError(response: ClientResponse): Boolean {
        return response.statusCode().is5xxServerError()
    }

    fun otherError(response: ClientResponse): Boolean {
        // True for 1xx, 3xx and 4xx; for example, 404 counts here, while 500 goes to serverError.
        return !response.statusCode().is5xxServerError() && !response.statusCode().is2xxSuccessful()
    }

    // Guesses the content type from the first byte of the payload.
    fun deriveContentType(payload: ByteArray): String {
        // An empty payload gives null here and so falls to octet-stream, as does JSON with leading
        // whitespace.
        return when (payload.firstOrNull()?.toChar()) {
            '<' -> "application/xml"
            '[', '{' -> "application/json"
            else -> "application/octet-stream"
        }
    }
}
