/*
 * Reactive store for client authentication records keyed by id. Single lookups and writes emit one
 * value, findAll streams every record, and delete only signals completion.
 */
package io.obrelia.synapse.storage

import io.obrelia.synapse.storage.model.ClientAuthentication
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

interface ClientAuthenticationStorage {
    fun add(authentication: ClientAuthentication): Mono<ClientAuthentication>
    fun update(authentication: ClientAuthentication): Mono<ClientAuthentication>
    fun findById(id: String): Mono<ClientAuthentication>
    fun findAll(): Flux<ClientAuthentication>
    fun delete(id: String): Mono<Void>
}
