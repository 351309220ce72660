/*
 * Declares reactive add, update, lookup, listing and delete operations for ClientAuthentication
 * records keyed by string id, returning Mono for single results and Flux for listings.
 */
package io.obrelia.synapse.storage

import io.obrelia.synapse.base.ClientAuthentication
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

interface ClientAuthenticationStorage {
    fun add(authentication: ClientAuthentication): Mono<ClientAuthentication>
    fun update(authentication: ClientAuthentication): Mono<ClientAuthentication>
    fun findById(id: String): Mono<ClientAuthentication>
    fun findAll(): Flux<ClientAuthentication>
    fun findAllAllowUnreadable(): Flux<ClientAuthentication>
    fun delete(id: String): Mono<Void>

    /**
     * Subclasses IllegalArgumentException and carries the missing id alongside its message.
     */
    class ClientAuthenticationNotFoundException(val id: String) : IllegalArgumentException("Client authentication $id doesn't exist")
}
