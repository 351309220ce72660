/*
 * Declares reactive add, update, lookup, listing and delete operations for
 * TokenServerAuthenticationBase records keyed by string id, returning Mono for single results and
 * Flux for listings.
 */
package io.obrelia.synapse.storage

import io.obrelia.synapse.base.TokenServerAuthenticationBase
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

interface ServerAuthenticationStorage {
    fun add(authentication: TokenServerAuthenticationBase): Mono<TokenServerAuthenticationBase>
    fun update(authentication: TokenServerAuthenticationBase): Mono<TokenServerAuthenticationBase>
    fun findById(id: String): Mono<TokenServerAuthenticationBase>
    fun findAll(): Flux<TokenServerAuthenticationBase>
    fun findAllAllowUnreadable(): Flux<TokenServerAuthenticationBase>
    fun delete(id: String): Mono<Void>

    /**
     * Subclasses IllegalArgumentException and carries the missing id alongside its message.
     */
    class ServerAuthenticationNotFoundException(val id: String) :
        IllegalArgumentException("Server authentication $id doesn't exist")
}
