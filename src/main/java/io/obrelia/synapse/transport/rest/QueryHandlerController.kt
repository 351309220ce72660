/*
 * Exposes query handler subscriptions over REST: fetch one, list them per context or across all
 * contexts, register, replace, unregister, enable, and list the available endpoint types. For
 * every write, the request's QueryHandlerRegistration is wrapped in the private HttpQueryHandler
 * adapter and passed to QueryHandlerAdmin. The stored subscription is then read back through the
 * admin's get and converted by map, so responses show what was stored rather than echoing the
 * request body. Replacing a handler that does not exist yet registers it under the given id
 * instead. Unregistering an unknown id still answers 204.
 */
package io.obrelia.synapse.transport.rest

import io.obrelia.synapse.IdentifierFactory
import io.obrelia.synapse.QueryExecutorFactory
import io.obrelia.synapse.api.QueryHandlersApi
import io.obrelia.synapse.base.QuerySubscription
import io.obrelia.synapse.exception.SubscriptionNotFoundException
import io.obrelia.synapse.model.EndpointOption
import io.obrelia.synapse.model.EndpointType
import io.obrelia.synapse.model.ListOfQueryHandlers
import io.obrelia.synapse.model.QueryHandlerRegistration
import io.obrelia.synapse.query.handler.QueryHandlerAdmin
import java.net.URI
import java.util.HashSet
import java.util.LinkedList
import java.util.UUID
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.server.ServerWebExchange
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

/**
 * identifierFactory is used only to mint ids for new registrations. queryExecutorFactory is used
 * only to report endpoint types.
 */
@CrossOrigin
@RestController
class QueryHandlerController(
        private val queryHandlerAdmin: QueryHandlerAdmin,
        private val queryExecutorFactory: QueryExecutorFactory,
        private val identifierFactory: IdentifierFactory
) : QueryHandlersApi {

    override fun getQueryHandler(
            context: String,
            queryHandlerId: String,
            exchange: ServerWebExchange
    ): Mono<ResponseEntity<io.obrelia.synapse.model.QueryHandler>> {
        // If the admin lookup completes empty, the mapped Mono stays empty too, and no 200
        // response is built here.
        return queryHandler(context, queryHandlerId).map { ResponseEntity.ok(it) }
    }

    override fun listQueryHandlers(context: String, exchange: ServerWebExchange): Mono<ResponseEntity<ListOfQueryHandlers>> {
        return list(context).map { ResponseEntity.ok(it) }
    }

    override fun listQueryHandlersAllContexts(exchange: ServerWebExchange?): Mono<ResponseEntity<ListOfQueryHandlers>> {
        // The items keep the order in which listAll emits them, and all of them are collected into
        // one list before the response is built.
        return queryHandlerAdmin.listAll()
            .map { map(it) }
            .collectList()
            .map { ListOfQueryHandlers().apply { items = it } }
            .map { ResponseEntity.ok(it) }
    }

    override fun registerQueryHandler(
            context: String,
            queryHandlerRegistration: Mono<QueryHandlerRegistration>,
            exchange: ServerWebExchange
    ): Mono<ResponseEntity<io.obrelia.synapse.model.QueryHandler>> {
        // Each POST gets a fresh id from identifierFactory. The Location header is the request URI
        // plus "/" and the stored handler's id, so a POST to .../query-handlers that stores "abc"
        // points to .../query-handlers/abc.
        return queryHandlerRegistration
                .flatMap { register(context, identifierFactory.invoke(), it) }
                .map { ResponseEntity.created(URI("${exchange.request.uri}/${it.id}")).body(it) }
    }

    override fun replaceQueryHandler(
            context: String,
            queryHandlerId: String,
            queryHandlerRegistration: Mono<QueryHandlerRegistration>,
            exchange: ServerWebExchange
    ): Mono<ResponseEntity<io.obrelia.synapse.model.QueryHandler>> {
        // Any error other than SubscriptionNotFoundException from update is passed on unchanged.
        // Only the not-found case turns into a 201 registration.
        return queryHandlerRegistration.flatMap { registration ->
            update(context, queryHandlerId, registration).map {
                ResponseEntity.ok(it)
            }.onErrorResume(SubscriptionNotFoundException::class.java) {
                // No subscription with this id yet: register it under the given id instead
                // The request URI already ends with the id, so it is the Location as it is
                register(context, queryHandlerId, registration).map { ResponseEntity.created(exchange.request.uri).body(it) }
            }
        }
    }

    override fun unregisterQueryHandler(
        context: String,
        queryHandlerId: String,
        exchange: ServerWebExchange
    ): Mono<ResponseEntity<Void>> {
        // onErrorComplete turns a missing subscription into normal completion, so deleting an
        // absent id and deleting an existing one both give 204, while other errors still
        // propagate.
        return unregister(context, queryHandlerId)
                .onErrorComplete(SubscriptionNotFoundException::class.java)
                .then(Mono.just(ResponseEntity.noContent().build()))
    }

    override fun queryEndpointTypes(exchange: ServerWebExchange?): Mono<ResponseEntity<Flux<EndpointType>>> {
        // fromSupplier defers reading endpointTypes until the Mono is subscribed. The body stays a
        // Flux of name/description pairs.
        return Mono.fromSupplier {
            ResponseEntity.ok(
                Flux.fromIterable(queryExecutorFactory.endpointTypes())
                    .map {
                        EndpointType().apply {
                            name = it.name
                            description = it.description
                        }
                    })
        }
    }

    override fun enableQueryHandler(
        context: String,
        queryHandlerId: String,
        enabled: Boolean?,
        exchange: ServerWebExchange?
    ): Mono<ResponseEntity<Void>> {
        // A missing enabled parameter counts as true, so calling without it enables the handler.
        return queryHandlerAdmin.enable(context, queryHandlerId, enabled ?: true)
            .then(Mono.just(ResponseEntity.ok().build()))
    }

    fun queryHandler(context: String, queryHandlerId: String): Mono<io.obrelia.synapse.model.QueryHandler> {
        return queryHandlerAdmin.get(context, queryHandlerId).map{ map(it) }
    }

    private fun list(context: String): Mono<ListOfQueryHandlers> {
        return queryHandlerAdmin.list(context)
            .map { map(it) }
            .collectList()
            .map { ListOfQueryHandlers().apply { items = it } }
    }

    /**
     * URI.create throws IllegalArgumentException if the stored endpoint URL is malformed, failing
     * the whole response. Endpoint options are turned into a list of key/value pairs, and names
     * are copied into a new LinkedList so the model does not share the subscription's set.
     */
    private fun map(
            subscription: QuerySubscription
    ): io.obrelia.synapse.model.QueryHandler {
        return io.obrelia.synapse.model.QueryHandler().also {
            it.endpoint = URI.create(subscription.endpoint().url())
            it.endpointType = subscription.endpoint().type()
            it.endpointOptions = subscription.endpoint().options().entries.map { option ->
                EndpointOption().apply {
                    key = option.key
                    value = option.value
                }
            }
            it.id = subscription.id()
            it.context = subscription.context()
            it.names = LinkedList(subscription.names())
            it.clientId = subscription.clientId()
            it.componentName = subscription.componentName()
            it.enabled = subscription.enabled()
            it.clientAuthenticationId = subscription.clientAuthenticationId()
            it.serverAuthenticationId = subscription.serverAuthenticationId()
            it.lastError = subscription.lastError()
        }
    }

    /**
     * subscribe emits the id under which the admin stored the subscription, and that emitted id,
     * not the id argument, is used for the read-back.
     */
    fun register(context: String, id: String, queryHandlerRegistration: QueryHandlerRegistration): Mono<io.obrelia.synapse.model.QueryHandler> {
        return queryHandlerAdmin.subscribe(HttpQueryHandler(context, id, queryHandlerRegistration))
                .flatMap { queryHandlerAdmin.get(context, it) }
                .map { map(it) }
    }

    private fun unregister(context: String, id: String): Mono<Void> {
        return queryHandlerAdmin.unsubscribe(context, id)
    }

    /**
     * then waits for update to complete, discards its value, and reads the stored state back. An
     * update error skips the read, so replaceQueryHandler sees the error directly.
     */
    private fun update(context: String, queryHandlerId: String, queryHandlerRegistration: QueryHandlerRegistration): Mono<io.obrelia.synapse.model.QueryHandler> {
        return queryHandlerAdmin.update(HttpQueryHandler(context, queryHandlerId, queryHandlerRegistration))
                .then(queryHandlerAdmin.get(context, queryHandlerId))
                .map { map(it) }
    }

    /**
     * Adapts a registration request to the QuerySubscription interface. clientId and componentName
     * are fixed when the adapter is built: if the registration omits them, each new adapter (one
     * per request) gets a different random UUID, while repeated calls on the same adapter return
     * the same value.
     */
    private class HttpQueryHandler(private val context: String, private val id: String, private val registration: QueryHandlerRegistration) : QuerySubscription {
        private val endpoint = HttpEndpoint(
                registration.endpoint,
                registration.endpointType,
                registration.endpointOptions
        )

        private val clientId = registration.clientId ?: UUID.randomUUID().toString()
        private val componentName = registration.componentName ?: UUID.randomUUID().toString()

        override fun id(): String {
            return id
        }

        override fun endpoint(): HttpEndpoint {
            return endpoint
        }

        override fun names(): Set<String> {
            // Builds a new set on every call, so duplicate names in the registration collapse into
            // one.
            return HashSet(registration.names)
        }

        override fun clientId(): String {
            return clientId
        }

        override fun componentName(): String {
            return componentName
        }

        override fun context(): String {
            return context
        }

        override fun enabled(): Boolean {
            // An omitted enabled flag registers the handler as enabled.
            return registration.enabled ?: true
        }

        override fun lastError(): String? {
            // A subscription built from a request has not run yet, so it reports no error.
            return null
        }

        override fun serverAuthenticationId(): String? {
            return registration.serverAuthenticationId
        }

        override fun clientAuthenticationId(): String? {
            return registration.clientAuthenticationId
        }
    }

}
