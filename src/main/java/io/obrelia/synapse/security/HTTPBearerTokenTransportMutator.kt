package io.obrelia.synapse.security

/**
 * Sends the token on every request as "Bearer <token>" in the "Authorization" header.
 */
class HTTPBearerTokenTransportMutator(val tokenValueProvider: () -> String): HTTPHeaderFieldTransportMutator(
    headerName = "Authorization",
    headerValueProvider = { "Bearer ${tokenValueProvider()}" })
