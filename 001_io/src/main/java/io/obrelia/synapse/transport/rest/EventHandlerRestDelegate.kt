/*
 * Maps HTTP operations on event handlers onto EventHandlerAdmin calls and returns reactive
 * ResponseEntity values. Reads come from the admin's get, list or listAll. Each EventSubscription
 * is turned into the API EventHandler model by map, with the synapse instance id that the current
 * topology holds for that handler attached. Writes wrap the request body in
 * HttpRegisterEventHandler, which fills in defaults, and pass it to subscribe or update. They then
 * read the stored subscription back by id to build the response, and these write responses carry
 * no synapse instance id. Replace falls back to registering under the given id when the update
 * fails with SubscriptionNotFoundException.
 */
package io.obrelia.synapse.transport.rest

import io.obrelia.synapse.EventExecutorFactory
import io.obrelia.synapse.Handler
import io.obrelia.synapse.IdentifierFactory
import io.obrelia.synapse.SynapseInstance
import io.obrelia.synapse.TopologyFinder
import io.obrelia.synapse.api.EventHandlersApi
import io.obrelia.synapse.base.Endpoint
import io.obrelia.synapse.base.EventSubscription
import io.obrelia.synapse.event.handler.EventHandlerAdmin
import io.obrelia.synapse.exception.SubscriptionNotFoundException
import io.obrelia.synapse.model.EndpointOption
import io.obrelia.synapse.model.EndpointType
import io.obrelia.synapse.model.EventHandler
import io.obrelia.synapse.model.EventHandlerRegistration
import io.obrelia.synapse.model.ListOfEventHandlers
import java.net.URI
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
class EventHandlerRestDelegate(
    private val eventHandlerAdmin: EventHandlerAdmin,
    private val eventExecutorFactory: EventExecutorFactory,
    private val identifierFactory: IdentifierFactory,
    private val topologyFinder: TopologyFinder
) : EventHandlersApi {

    override fun getEventHandler(
        context: String,
        eventHandlerId: String,
        exchange: ServerWebExchange
    ): Mono<ResponseEntity<EventHandler>> {
        // If the admin yields an empty Mono, map never runs, so the result is an empty Mono rather
        // than a response entity.
        return eventHandler(context, eventHandlerId).map { it ->
            ResponseEntity.ok(it)
        }
    }

    override fun listEventHandlers(
        context: String,
        exchange: ServerWebExchange
    ): Mono<ResponseEntity<ListOfEventHandlers>> {
        return list(context).map { ResponseEntity.ok(it) }
    }

    override fun listEventHandlersOfAllContexts(exchange: ServerWebExchange?): Mono<ResponseEntity<ListOfEventHandlers>> {
        // Spans every context. The topology is looked up again for each handler, so each item gets
        // the synapse instance that hosts it at that moment.
        return eventHandlerAdmin.listAll()
            .map { map(it, topologyFinder.findTopology().findSynapse(Handler(it.id()))) }
            .collectList()
            .map { ListOfEventHandlers().apply{ items = it} }
            .map { ResponseEntity.ok(it) }
    }

    override fun registerEventHandler(
        context: String,
        eventHandlerRegistration: Mono<EventHandlerRegistration>,
        exchange: ServerWebExchange
    ): Mono<ResponseEntity<EventHandler>> {
        // A fresh id from identifierFactory is used for every POST, so posting the same body twice
        // registers two handlers.
        return eventHandlerRegistration.flatMap {
            register(context, identifierFactory(), it)
        }.map {
            // The Location header is the request URI plus a slash and the new id, for example
            // ".../handlers" with id "abc" gives ".../handlers/abc".
            ResponseEntity.created(URI(exchange.request.uri.toString() + "/" + it.id)).body(it)
        }
    }

    override fun replaceEventHandler(
        context: String,
        eventHandlerId: String,
        eventHandlerRegistration: Mono<EventHandlerRegistration>,
        exchange: ServerWebExchange
    ): Mono<ResponseEntity<EventHandler>> {
        // Upsert: an existing handler is updated and answered with 200. Only
        // SubscriptionNotFoundException switches to registration; any other error passes through
        // unchanged.
        return eventHandlerRegistration.flatMap {r ->
            update(context, eventHandlerId, r).map {
                ResponseEntity.ok(it)
            }.onErrorResume( SubscriptionNotFoundException::class.java) {
                // Unknown handler: register it under the requested id instead, at the request URI
                register(context, eventHandlerId, r).map {
                    // The id is already the last path segment here, so the request URI itself
                    // serves as Location.
                    ResponseEntity.created(exchange.request.uri).body(it)
                }
            }
        }
    }

    override fun unregisterEventHandler(
        context: String,
        eventHandlerId: String,
        exchange: ServerWebExchange
    ): Mono<ResponseEntity<Void>> {
        // then drops the unsubscribe result and emits 204 only after it completes. An error from
        // unsubscribe replaces the 204.
        return unregister(context, eventHandlerId).then(Mono.just( ResponseEntity.noContent().build()))
    }

    override fun eventEndpointTypes(exchange: ServerWebExchange?): Mono<ResponseEntity<Flux<EndpointType>>> {
        // fromSupplier defers reading the endpoint types until the Mono is subscribed. The body is
        // itself a Flux of name and description pairs.
        return Mono.fromSupplier {
            ResponseEntity.ok(
                Flux.fromIterable(eventExecutorFactory.endpointTypes())
                    .map {
                        EndpointType().apply {
                            name = it.name
                            description = it.description
                        }

                    }
            )
        }
    }

    override fun enableEventHandler(
        context: String,
        eventHandlerId: String,
        enabled: Boolean?,
        exchange: ServerWebExchange?
    ): Mono<ResponseEntity<Void>> {
        // A missing enabled parameter counts as true, so a bare call enables the handler.
        return eventHandlerAdmin.enable(context, eventHandlerId, enabled ?: true).then(Mono.just(ResponseEntity.ok().build()))
    }

    private fun eventHandler(
        context: String,
        eventHandlerId: String
    ) : Mono<EventHandler> {
        return eventHandlerAdmin.get(context, eventHandlerId).map {
            map(it, topologyFinder.findTopology().findSynapse(Handler(it.id())))
        }
    }

    private fun list(context: String): Mono<ListOfEventHandlers> {
        return eventHandlerAdmin.list(context)
            .map { map(it, topologyFinder.findTopology().findSynapse(Handler(it.id()))) }
            .collectList()
            .map { ListOfEventHandlers().apply { items = it} }
    }

    fun register(
        context: String,
        eventHandlerId: String,
        eventHandlerRegistration: EventHandlerRegistration
    ): Mono<EventHandler> {
        // subscribe emits the stored id, which is read back through get so the response shows what
        // the admin persisted.
        return eventHandlerAdmin.subscribe(
            HttpRegisterEventHandler(
                context,
                eventHandlerId,
                eventHandlerRegistration
            )
        )
            .flatMap { eventHandlerAdmin.get(context, it) }
            .map { map(it, null) }
    }

    /**
     * Converts the admin's subscription into the API model. URI.create throws
     * IllegalArgumentException if the endpoint url is not a valid URI string.
     */
    private fun map(eventSubscription: EventSubscription, synapse: SynapseInstance?): EventHandler {
        val handler = EventHandler()
        handler.id = eventSubscription.id()
        handler.endpoint = URI.create(eventSubscription.endpoint().url())
        handler.endpointType = eventSubscription.endpoint().type()
        handler.endpointOptions = eventSubscription.endpoint().options().map {
            EndpointOption().apply {
                key = it.key
                value = it.value
            }
        }
        handler.batchSize = eventSubscription.batchSize()
        handler.clientId = eventSubscription.clientId()
        handler.componentName = eventSubscription.componentName()
        handler.start = eventSubscription.startIndex()
        // Names are copied into a new list, so the model does not share the subscription's
        // collection.
        handler.names = LinkedList(eventSubscription.names())
        handler.enabled = eventSubscription.enabled()
        handler.serverAuthenticationId = eventSubscription.serverAuthenticationId()
        handler.clientAuthenticationId = eventSubscription.clientAuthenticationId()
        handler.context = eventSubscription.context()
        // A null synapse, as passed by register and update, leaves synapseInstanceId null.
        handler.synapseInstanceId = synapse?.id
        handler.lastError = eventSubscription.lastError()
        return handler
    }

    private fun unregister(context: String, eventHandlerId: String): Mono<Void> {
        return eventHandlerAdmin.unsubscribe(context, eventHandlerId)
    }

    private fun update(
        context: String,
        eventHandlerId: String,
        eventHandlerRegistration: EventHandlerRegistration
    ): Mono<EventHandler> {
        // then waits for the update to finish and ignores its value, then reads the handler back.
        // The read-back gives the state after the update.
        return eventHandlerAdmin.update(
            HttpRegisterEventHandler(
                context,
                eventHandlerId,
                eventHandlerRegistration
            )
        )
            .then(eventHandlerAdmin.get(context, eventHandlerId))
            .map { map(it, null) }
    }

    /**
     * Adapts an HTTP registration body to the EventSubscription interface that subscribe and
     * update accept. The id and context come from the request path, not the body.
     */
    private class HttpRegisterEventHandler(
        private val context: String,
        private val eventHandlerId: String,
        private val registration: EventHandlerRegistration
    ) : EventSubscription {

        /**
         * Each instance draws its own random UUID when clientId or componentName is absent. Two
         * requests without these fields therefore produce different values.
         */
        private val clientId = registration.clientId ?: UUID.randomUUID().toString()
        private val componentName = registration.componentName ?: UUID.randomUUID().toString()
        private val endpoint = HttpEndpoint(
            registration.endpoint,
            registration.endpointType,
            registration.endpointOptions
        )

        override fun clientId() = clientId

        override fun componentName() = componentName
        /**
         * Copying into a HashSet collapses duplicate names and drops their order.
         */
        override fun names(): Set<String> = HashSet(registration.names)
        override fun context() = context
        override fun startIndex(): Long = registration.start
        override fun batchSize(): Int = registration.batchSize
        override fun endpoint(): Endpoint = endpoint
        override fun id() = eventHandlerId
        /**
         * An absent enabled flag defaults to true. lastError is always null because a new
         * registration carries no error.
         */
        override fun enabled(): Boolean = registration.enabled ?: true
        override fun lastError(): String? = null
        override fun serverAuthenticationId(): String? = registration.serverAuthenticationId
        override fun clientAuthenticationId(): String? = registration.clientAuthenticationId
    }
}
