/*
 * Fixes the TransportMutator target type to WebClient for HTTP mutators.
 */
package io.obrelia.synapse.security

import org.springframework.web.reactive.function.client.WebClient

abstract class HTTPTransportMutator: TransportMutator<WebClient>
