/*
 * Serves the REST authentication API by turning each request into calls on the client or server
 * authentication storage and mapping the stored domain objects to API DTOs with the extension
 * functions below. Create endpoints build a token authentication from the request body with a
 * fresh id from identifierFactory and answer 201 with a Location header. Update endpoints build it
 * with the path authId instead. A null authId usually yields 400 and a null body Mono yields 500,
 * but both checks test only the reference, so an empty body Mono gives an empty response Mono.
 */
package io.obrelia.synapse.transport.rest

import io.obrelia.synapse.base.SynapseAuthenticationType
import io.obrelia.synapse.model.AuthenticationObject
import io.obrelia.synapse.model.ClientAuthentication
import io.obrelia.synapse.model.ServerAuthentication
import org.springframework.web.server.ServerWebExchange
import org.springframework.web.util.UriComponentsBuilder
import java.net.URI
import io.obrelia.synapse.IdentifierFactory
import io.obrelia.synapse.api.AuthenticationApi
import io.obrelia.synapse.model.ClientAuthenticationTokenPrototype
import io.obrelia.synapse.model.ListOfAuthenticationObjects
import io.obrelia.synapse.model.ListOfClientAuthentication
import io.obrelia.synapse.model.ListOfServerAuthentication
import io.obrelia.synapse.model.ServerAuthenticationTokenPrototype
import io.obrelia.synapse.security.TokenClientAuthentication
import io.obrelia.synapse.security.TokenServerAuthentication
import io.obrelia.synapse.storage.ClientAuthenticationStorage
import io.obrelia.synapse.storage.ServerAuthenticationStorage
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.RestController
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono
import reactor.kotlin.core.publisher.switchIfEmpty

/**
 * Copies only name and id into the DTO, so no other domain field reaches the API response.
 */
fun io.obrelia.synapse.base.ClientAuthentication.toDTO() =
    ClientAuthentication()
        .name(name)
        .id(id)

fun io.obrelia.synapse.base.ServerAuthentication.toDTO() =
    ServerAuthentication()
        .name(name)
        .id(id)

/**
 * The builder starts from the incoming request's full URI, so appending a segment nests the new
 * resource under the request path: request path P with created id abc gives the Location P/abc.
 */
internal fun ServerWebExchange.uriBuilder(): UriComponentsBuilder = UriComponentsBuilder.fromHttpRequest(request)

internal fun UriComponentsBuilder.buildUri(): URI = build().toUri()

/**
 * Type comes from the domain authentication type, audience is fixed to "Client", and the readable
 * flag passes through so callers can see entries they cannot read.
 */
fun io.obrelia.synapse.base.ClientAuthentication.toAuthenticationObject(): AuthenticationObject =
    AuthenticationObject()
        .name(name)
        .id(id)
        .type(typeNameFromEnum(authenticationType()))
        .audience("Client")
        .readable(isReadable)

/**
 * Type is always reported as "Token" here, unlike the client variant which derives it from the
 * authentication type.
 */
fun io.obrelia.synapse.base.ServerAuthentication.toAuthenticationObject(): AuthenticationObject =
    AuthenticationObject()
        .name(name)
        .id(id)
        .type("Token")
        .audience("Server")
        .readable(isReadable)

/**
 * The when expression must cover every enum constant to compile, so adding a
 * SynapseAuthenticationType value forces a new branch; both current branches return non-null
 * strings.
 */
fun typeNameFromEnum(authenticationType: SynapseAuthenticationType): String? {
    return when (authenticationType) {
        SynapseAuthenticationType.TOKEN -> "Token"
        SynapseAuthenticationType.TLS -> "TLS"
    }
}

@CrossOrigin
@RestController
class AuthenticationController(
    val clientAuthenticationStorage: ClientAuthenticationStorage,
    val serverAuthenticationStorage: ServerAuthenticationStorage,
    val identifierFactory : IdentifierFactory
) : AuthenticationApi {

    /**
     * The Elvis fallback fires only when the body Mono reference itself is null; the storage add's
     * emitted entity supplies the id used in the Location URI.
     */
    override fun createClientAuthenticationToken(
        clientAuthenticationTokenPrototype: Mono<ClientAuthenticationTokenPrototype>?,
        exchange: ServerWebExchange
    ): Mono<ResponseEntity<ClientAuthentication>> =
        clientAuthenticationTokenPrototype?.flatMap {
            clientAuthenticationStorage.add(TokenClientAuthentication(it, identifierFactory()))
        }?.map {
            ResponseEntity
                .created(exchange.uriBuilder().pathSegment(it.id).buildUri())
                .body(it.toDTO())
        } ?: Mono.just(ResponseEntity.internalServerError().build())

    override fun createServerAuthenticationToken(
        serverAuthenticationTokenPrototype: Mono<ServerAuthenticationTokenPrototype>?,
        exchange: ServerWebExchange
    ): Mono<ResponseEntity<ServerAuthentication>> =
        serverAuthenticationTokenPrototype?.flatMap {
            serverAuthenticationStorage.add(TokenServerAuthentication(it, identifierFactory()))
       }?.map {
            ResponseEntity
                .created(exchange.uriBuilder().pathSegment(it.id).buildUri())
                .body(it.toDTO())
        } ?: Mono.just(ResponseEntity.internalServerError().build())

    /**
     * thenReturn emits 204 only after delete completes normally, and an error from delete
     * propagates instead of the response.
     */
    override fun deleteClientAuthenticationToken(
        authId: String?,
        exchange: ServerWebExchange?
    ): Mono<ResponseEntity<Void>> = authId?.let {
        clientAuthenticationStorage.delete(it).thenReturn(ResponseEntity.noContent().build())
    } ?: Mono.just(ResponseEntity.badRequest().build())


    override fun deleteServerAuthenticationToken(
        authId: String?,
        exchange: ServerWebExchange?
    ): Mono<ResponseEntity<Void>> = authId?.let {
        serverAuthenticationStorage.delete(it).thenReturn(ResponseEntity.noContent().build())
    } ?: Mono.just(ResponseEntity.badRequest().build())

    /**
     * A null authId here produces an error signal rather than the 400 response the server variant
     * returns.
     */
    override fun getClientAuthenticationToken(
        authId: String?,
        exchange: ServerWebExchange?
    ): Mono<ResponseEntity<ClientAuthentication>> = authId?.let {
        // An empty lookup is turned into a 404 response instead of an empty Mono.
        clientAuthenticationStorage.findById(it)
            .map { ResponseEntity.ok().body(it.toDTO()) }
            .switchIfEmpty { Mono.just(ResponseEntity.notFound().build()) }
    } ?: Mono.error { IllegalArgumentException("authId is missing") }

    override fun getServerAuthenticationToken(
        authId: String?,
        exchange: ServerWebExchange?
    ): Mono<ResponseEntity<ServerAuthentication>> = authId?.let {
        serverAuthenticationStorage.findById(it)
            .map { ResponseEntity.ok().body(it.toDTO()) }
            .switchIfEmpty { Mono.just(ResponseEntity.notFound().build()) }
    } ?: Mono.just(ResponseEntity.badRequest().build())

    /**
     * Flux.merge interleaves client and server entries as each storage emits them, so their
     * relative order in items is not fixed; two empty storages still give 200 with an empty list.
     */
    override fun listAuthentication(exchange: ServerWebExchange?): Mono<ResponseEntity<ListOfAuthenticationObjects>> =
        Flux.merge(clientAuthenticationStorage.findAllAllowUnreadable()
                      .map { it.toAuthenticationObject() },
                serverAuthenticationStorage.findAllAllowUnreadable().map { it.toAuthenticationObject() })
            .collectList()
            .map { ListOfAuthenticationObjects().items(it) }
            .map { ResponseEntity.ok().body(it) }


    /**
     * Reads through findAll, not the findAllAllowUnreadable call used by listAuthentication, then
     * collects every DTO into one list before responding.
     */
    override fun listClientAuthenticationToken(exchange: ServerWebExchange?): Mono<ResponseEntity<ListOfClientAuthentication>> =
        clientAuthenticationStorage.findAll()
            .map { it.toDTO() }
            .collectList()
            .map { ListOfClientAuthentication().items(it) }
            .map { ResponseEntity.ok().body(it) }

    override fun listServerAuthenticationToken(exchange: ServerWebExchange?): Mono<ResponseEntity<ListOfServerAuthentication>> =
        serverAuthenticationStorage.findAll()
            .map { it.toDTO() }
            .collectList()
            .map { ListOfServerAuthentication().items(it) }
            .map { ResponseEntity.ok().body(it) }

    /**
     * authId is checked before the body, so a null authId gives 400 even when the body is also
     * null.
     */
    override fun updateClientAuthenticationToken(
        authId: String?,
        clientAuthenticationTokenPrototype: Mono<ClientAuthenticationTokenPrototype>?,
        exchange: ServerWebExchange?
    ): Mono<ResponseEntity<ClientAuthentication>> = authId?.let {
            clientAuthenticationTokenPrototype?.flatMap {
                // The path authId is passed as the entity's id rather than a generated one, and
                // the storage update's emitted entity becomes the 200 body.
                clientAuthenticationStorage.update(TokenClientAuthentication(it, authId))
            }?.map {
                ResponseEntity.ok(it.toDTO())
            } ?: Mono.just(ResponseEntity.internalServerError().build())
        } ?: Mono.just(ResponseEntity.badRequest().build())

    /**
     * Mirrors the client update: null authId gives 400, null body reference gives 500, an empty
     * body Mono gives an empty response.
     */
    override fun updateServerAuthenticationToken(
        authId: String?,
        serverAuthenticationTokenPrototype: Mono<ServerAuthenticationTokenPrototype>?,
        exchange: ServerWebExchange?
    ): Mono<ResponseEntity<ServerAuthentication>> = authId?.let {
        serverAuthenticationTokenPrototype?.flatMap {
            serverAuthenticationStorage.update(TokenServerAuthentication(it, authId))
        }?.map {
            ResponseEntity.ok(it.toDTO())
        } ?: Mono.just(ResponseEntity.internalServerError().build())
    } ?: Mono.just(ResponseEntity.badRequest().build())
}
