/*
 * Reactive store for token-based server authentications keyed by id. add, update and findById emit
 * one TokenServerAuthentication, findAll streams them all, and delete only completes.
 */
package io.obrelia.synapse.storage

import io.obrelia.synapse.security.TokenServerAuthentication
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

interface ServerAuthenticationStorage {
    fun add(authentication: TokenServerAuthentication): Mono<TokenServerAuthentication>
    fun update(authentication: TokenServerAuthentication): Mono<TokenServerAuthentication>
    fun findById(id: String): Mono<TokenServerAuthentication>
    fun findAll(): Flux<TokenServerAuthentication>
    fun delete(id: String): Mono<Void>
}
