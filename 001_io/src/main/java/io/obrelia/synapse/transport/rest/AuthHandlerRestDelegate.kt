/*
 * Converts client and server authentication records into REST model objects: a short DTO with only
 * name and id, or an AuthenticationObject that adds a type label, an audience label and a
 * readability flag. Client objects take their type label from typeNameFromEnum, while server
 * objects get a fixed one.
 */
package io.obrelia.synapse.transport.rest

import io.obrelia.synapse.base.ClientAuthentication
import io.obrelia.synapse.base.ServerAuthentication
import io.obrelia.synapse.base.SynapseAuthenticationType
import io.obrelia.synapse.model.AuthenticationObject
import io.obrelia.synapse.model.ClientAuthentication as ClientAuthenticationDTO
import io.obrelia.synapse.model.ServerAuthentication as ServerAuthenticationDTO
import java.net.URI
import org.springframework.web.server.ServerWebExchange
import org.springframework.web.util.UriComponentsBuilder

internal fun ClientAuthentication.toDTO(): ClientAuthenticationDTO =
    ClientAuthenticationDTO()
        .name(name)
        .id(id)

internal fun ServerAuthentication.toDTO(): ServerAuthenticationDTO =
    ServerAuthenticationDTO()
        .name(name)
        .id(id)


private fun ServerWebExchange.uriBuilder(): UriComponentsBuilder = UriComponentsBuilder.fromHttpRequest(request)

private fun UriComponentsBuilder.buildUri(): URI = build().toUri()

fun ClientAuthentication.toAuthenticationObject(): AuthenticationObject =
    AuthenticationObject()
        .name(name)
        .id(id)
        .type(typeNameFromEnum(authenticationType()))
        .audience("Client")
        .readable(isReadable())

/**
 * The type is always "Token" here, whatever the server record holds.
 */
fun ServerAuthentication.toAuthenticationObject(): AuthenticationObject =
    AuthenticationObject()
        .name(name)
        .id(id)
        .type("Token")
        .audience("Server")
        .readable(isReadable())


/**
 * The when has no else branch, so every SynapseAuthenticationType constant must be listed; adding
 * one breaks compilation until it is mapped.
 */
fun typeNameFromEnum(authenticationType: SynapseAuthenticationType): String? =
    when (authenticationType) {
        SynapseAuthenticationType.TOKEN -> "Token"
        SynapseAuthenticationType.TLS -> "TLS"
    }
