/*
 * Returns a copy of a WebClient that sends one header on every request; headerValueProvider is
 * called once per mutate call, not once per request.
 */
package io.obrelia.synapse.security

import org.springframework.web.reactive.function.client.WebClient

open class HTTPHeaderFieldTransportMutator(private val headerName: String, val headerValueProvider: () -> String): HTTPTransportMutator() {
    override fun mutate(webClient: WebClient): WebClient {
        return webClient.mutate()
            .defaultHeader(headerName, headerValueProvider())
            .build()
    }
}
