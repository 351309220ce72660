package io.obrelia.synapse.transport.rest

import io.obrelia.synapse.base.SynapseAuthenticationType
import io.obrelia.synapse.model.AuthenticationObject
import io.obrelia.synapse.model.ClientAuthentication
import io.obrelia.synapse.model.ServerAuthentication
import org.springframework.web.server.ServerWebExchange
import org.springframework.web.util.UriComponentsBuilder
import java.net.URI

fun io.obrelia.synapse.base.ClientAuthentication.toDTO() =
    ClientAuthentication()
        .name(name)
        .id(id)

fun io.obrelia.synapse.base.ServerAuthentication.toDTO() =
    ServerAuthentication()
        .name(name)
        .id(id)

internal fun ServerWebExchange.uriBuilder(): UriComponentsBuilder = UriComponentsBuilder.fromHttpRequest(request)

internal fun UriComponentsBuilder.buildUri(): URI = build().toUri()

/**
 * The audience label separates client objects from server objects when both are listed together.
 */
fun io.obrelia.synapse.base.ClientAuthentication.toAuthenticationObject(): AuthenticationObject =
    AuthenticationObject()
        .name(name)
        .id(id)
        .type(typeNameFromEnum(authenticationType()))
        .audience("Client")
        .readable(isReadable)

/**
 * The type is always "Token" and is not derived from an enum, unlike the client mapping.
 */
fun io.obrelia.synapse.base.ServerAuthentication.toAuthenticationObject(): AuthenticationObject =
    AuthenticationObject()
        .name(name)
        .id(id)
        .type("Token")
        .audience("Server")
        .readable(isReadable)

/**
 * The when expression covers every enum constant, so a new SynapseAuthenticationType will not
 * compile until it is mapped here.
 */
fun typeNameFromEnum(authenticationType: SynapseAuthenticationType): String? {
    return when (authenticationType) {
        SynapseAuthenticationType.TOKEN -> "Token"
        SynapseAuthenticationType.TLS -> "TLS"
    }
}
