/*
 * Adds authentication to WebClient instances by mapping a client authentication to a mutator that
 * returns a changed client. Only token-based authentications get a mutator, so null and other
 * types leave the client as it is.
 */
@file:JvmName("TransportMutatorKt")

package io.obrelia.synapse.security

import io.obrelia.synapse.base.ClientAuthentication
import io.obrelia.synapse.base.TokenClientAuthenticationBase
import org.springframework.web.reactive.function.client.WebClient

interface TransportMutator<T> {
    fun mutate(t: T): T
}

fun customizeWebClient(webClient: WebClient, clientAuthentication: ClientAuthentication?): WebClient =
    transportMutator(clientAuthentication)?.let { it.mutate(webClient) } ?: webClient

@JvmName("customizedWebClient")
fun WebClient.customizeWebClient(clientAuthentication: ClientAuthentication?): WebClient =
    customizeWebClient(this, clientAuthentication)

fun transportMutator(clientAuthentication: ClientAuthentication?): TransportMutator<WebClient>? =
    when(clientAuthentication) {
        is TokenClientAuthenticationBase -> HTTPBearerTokenTransportMutator { clientAuthentication.token() }
        else -> null
    }
