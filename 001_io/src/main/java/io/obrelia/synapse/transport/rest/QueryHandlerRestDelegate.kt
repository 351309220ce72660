/*
 * Exposes query-handler administration over REST by turning API calls into QueryHandlerAdmin
 * operations and converting the QuerySubscription objects that come back into QueryHandler
 * response models. Each incoming registration is wrapped in the private HttpQueryHandler adapter
 * before it reaches the admin. After a subscribe or update, the stored subscription is read back
 * with get, so the response shows what the admin holds. Replacing an id the admin does not know
 * falls back to registering a new handler under that id. Endpoint types come from
 * QueryExecutorFactory, and server-chosen ids come from IdentifierFactory.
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
import io.obrelia.synapse.model.QueryHandler
import io.obrelia.synapse.model.QueryHandlerRegistration
import io.obrelia.synapse.query.handler.QueryHandlerAdmin
import java.net.URI
import java.util.HashSet
import java.util.LinkedList
import java.util.UUID
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.stereotype.Component
import org.springframework.web.server.ServerWebExchange
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

@Component
@CrossOrigin
class QueryHandlerRestDelegate(
    private val queryHandlerAdmin: QueryHandlerAdmin,
    private val queryExecutorFactory: QueryExecutorFactory,
    private val identifierFactory: IdentifierFactory) : QueryHandlersApi {

    override fun getQueryHandler(context: String, queryHandlerId: String, exchange: ServerWebExchange): Mono<ResponseEntity<QueryHandler>> {
        return queryHandler(context, queryHandlerId).map { ResponseEntity.ok(it) }
    }

    override fun listQueryHandlers(context: String, exchange: ServerWebExchange): Mono<ResponseEntity<ListOfQueryHandlers>> {
        return list(context).map { ResponseEntity.ok(it) }
    }

    override fun listQueryHandlersAllContexts(exchange: ServerWebExchange?): Mono<ResponseEntity<ListOfQueryHandlers>> {
        // Uses the same mapping as list, but across all contexts; when the admin emits nothing,
        // collectList yields an empty items list rather than an error.
        return queryHandlerAdmin.listAll()
            .map { map(it) }
            .collectList()
            .map { subscriptions -> ListOfQueryHandlers().apply {
                items = subscriptions
            }}
            .map { ResponseEntity.ok(it) }
    }

    override fun registerQueryHandler(
        context: String,
        queryHandlerRegistration: Mono<QueryHandlerRegistration>,
        exchange: ServerWebExchange): Mono<ResponseEntity<QueryHandler>> {
        return queryHandlerRegistration
            .flatMap {
                // identifierFactory is invoked as a function, so each POST gets a newly generated
                // id; unlike replaceQueryHandler, the client cannot choose it.
                register(context, identifierFactory(), it)
            }
            .map { ResponseEntity.created(URI(exchange.request.uri.toString() + "/" + it.id)).body(it) }
    }

    override fun replaceQueryHandler(
        context: String,
        queryHandlerId: String,
        queryHandlerRegistration: Mono<QueryHandlerRegistration>,
        exchange: ServerWebExchange): Mono<ResponseEntity<QueryHandler>> {
        return queryHandlerRegistration
            .flatMap {
                // Only SubscriptionNotFoundException triggers the fallback; any other error from
                // update propagates unchanged. The fallback's Location is the request URI itself,
                // because the id is already in the path.
                update(context, queryHandlerId, it)
                    .map { ResponseEntity.ok(it) }
                    // unknown id: register a new handler under that id instead, at the request URI
                    .onErrorResume(SubscriptionNotFoundException::class.java) { _ ->
                        register(context, queryHandlerId, it)
                            .map { ResponseEntity.created(exchange.request.uri).body(it) }
                    }
            }
    }

    override fun unregisterQueryHandler(context: String, queryHandlerId: String, exchange: ServerWebExchange): Mono<ResponseEntity<Void>> {
        // then ignores anything unsubscribe emits and answers 204 only after it completes; an
        // error from unsubscribe reaches the caller instead.
        return unregister(context, queryHandlerId)
            .then(Mono.just(ResponseEntity.noContent().build()))
    }

    override fun queryEndpointTypes(exchange: ServerWebExchange?): Mono<ResponseEntity<Flux<EndpointType>>> {
        // fromSupplier defers the call to endpointTypes until subscription, so the types are read
        // on each request.
        return Mono.fromSupplier {
            ResponseEntity.ok(
                Flux.fromIterable(queryExecutorFactory.endpointTypes())
                    .map {eptd ->
                        EndpointType().apply {
                            name = eptd.name
                            description = eptd.description
                        }
                    }
            )
        }
    }

    override fun enableQueryHandler(context: String, queryHandlerId: String, enabled: Boolean?, exchange: ServerWebExchange?): Mono<ResponseEntity<Void>> {
        // A missing enabled parameter means enable, so disabling requires an explicit false.
        return queryHandlerAdmin.enable(context, queryHandlerId, enabled ?: true)
            .then(Mono.just(ResponseEntity.ok().build()))
    }

    /**
     * An empty result from get stays empty, since map is never applied to it.
     */
    fun queryHandler(
        context: String,
        queryHandlerId: String
    ): Mono<QueryHandler> = queryHandlerAdmin.get(context, queryHandlerId).map { map(it) }

    private fun list(
        context: String): Mono<ListOfQueryHandlers> {
        return queryHandlerAdmin
            .list(context)
            .map { map(it) }
            .collectList()
            .map { subscriptions ->
                ListOfQueryHandlers().apply {
                    items = subscriptions
                }
            }
    }

    /**
     * URI.create throws on a malformed endpoint url, which fails the whole stream, including list
     * results. names is copied into a new LinkedList.
     */
    private fun map(
        subscription: QuerySubscription
    ): QueryHandler = QueryHandler().apply {
            endpoint = URI.create(subscription.endpoint().url())
            endpointType = subscription.endpoint().type()
            endpointOptions = subscription.endpoint().options().map { entry ->
                EndpointOption().apply {
                    key = entry.key
                    value = entry.value
                }
            }
            id = subscription.id()
            names = LinkedList(subscription.names())
            clientId = subscription.clientId()
            componentName = subscription.componentName()
            enabled = subscription.enabled()
            clientAuthenticationId = subscription.clientAuthenticationId()
            serverAuthenticationId = subscription.serverAuthenticationId()
            lastError = subscription.lastError()
        }

    private fun register(
        context: String,
        id: String,
        queryHandlerRegistration: QueryHandlerRegistration): Mono<QueryHandler> {
        // subscribe emits the id under which the subscription was stored, and that id is used to
        // read it back.
        return queryHandlerAdmin.subscribe(HttpQueryHandler(context, id, queryHandlerRegistration))
            .flatMap { queryHandlerAdmin.get(context, it) }
            .map { map(it) }
    }

    private fun unregister(
        context: String,
        queryHandlerId: String): Mono<Void> {
        return queryHandlerAdmin.unsubscribe(context, queryHandlerId)
    }

    private fun update(
        context: String,
        queryHandlerId: String,
        queryHandlerRegistration: QueryHandlerRegistration): Mono<QueryHandler> {
        // then waits for update to complete; if update fails, for example with
        // SubscriptionNotFoundException, get is never subscribed.
        return queryHandlerAdmin.update(HttpQueryHandler(context, queryHandlerId, queryHandlerRegistration))
            .then(queryHandlerAdmin.get(context, queryHandlerId))
            .map { map(it) }
    }

    /**
     * Adapts a REST registration to QuerySubscription. The endpoint, clientId and componentName
     * are fixed once per instance.
     */
    private class HttpQueryHandler(
        private val context: String,
        private val id: String,
        private val registration: QueryHandlerRegistration,
    ): QuerySubscription {

        private val endpoint: HttpEndpoint = HttpEndpoint(registration.endpoint, registration.endpointType, registration.endpointOptions)
        /**
         * A missing clientId or componentName becomes a random UUID. Because register and update
         * each build a new instance, a registration omitting them gets fresh random values on
         * every call.
         */
        private val clientId: String = registration.clientId ?: UUID.randomUUID().toString()
        private val componentName: String = registration.componentName ?: UUID.randomUUID().toString()

        override fun id(): String = id

        override fun endpoint(): HttpEndpoint = endpoint

        /**
         * Builds a new HashSet on every call, so duplicate names in the registration collapse to
         * one.
         */
        override fun names(): Set<String> = HashSet(registration.names)

        override fun clientId(): String = clientId

        override fun componentName(): String = componentName

        override fun context(): String = context

        /**
         * A registration without an enabled value is treated as enabled.
         */
        override fun enabled(): Boolean = registration.enabled ?: true

        /**
         * A subscription built from a request carries no error yet.
         */
        override fun lastError(): String? = null

        override fun serverAuthenticationId(): String? = registration.serverAuthenticationId

        override fun clientAuthenticationId(): String? = registration.clientAuthenticationId
    }
}
