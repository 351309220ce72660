package io.obrelia.synapse.security

/**
 * Sends the token on every request as "Bearer <token>" under the "Authentication" header name.
 */
class HTTPBearerTokenTransportMutator(val tokenValueProvider: () -> String): HTTPHeaderFieldTransportMutator(
    headerName = "Authentication",
    headerValueProvider = { "Bearer ${tokenValueProvider()}" })
