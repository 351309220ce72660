/*
 * Serves the event handler REST API by turning each request into calls on EventHandlerAdmin and
 * turning the stored EventSubscription objects back into API models. Reads go through eventHandler
 * and list, which attach the Synapse instance that the current topology finds for each handler.
 * Writes wrap the request body in HttpRegisterEventHandler, then read the stored subscription
 * back, so the response shows what was saved rather than what was sent. Replacing an unknown id
 * registers it instead, and deleting an unknown id is treated as already done.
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
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.server.ServerWebExchange
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

@RestController
@CrossOrigin
class EventHandlerController(
    private val eventHandlerAdmin: EventHandlerAdmin,
    private val eventExecutorFactory: EventExecutorFactory,
    private val identifierFactory: IdentifierFactory,
    private val topologyFinder: TopologyFinder,

    ) : EventHandlersApi {
    /**
     * If eventHandler completes empty, map never runs and the returned Mono is empty as well.
     */
    override fun getEventHandler(
        context: String,
        eventHandlerId: String,
        exchange: ServerWebExchange
    ): Mono<ResponseEntity<EventHandler>> =
        eventHandler(context, eventHandlerId).map { ResponseEntity.ok(it) }


    override fun listEventHandlers(
        context: String,
        exchange: ServerWebExchange
    ): Mono<ResponseEntity<ListOfEventHandlers>> =
        list(context).map { ResponseEntity.ok(it) }

    /**
     * Unlike list, this covers every context. findTopology is called again for each handler, so
     * each item reflects the topology at the moment it is mapped.
     */
    override fun listEventHandlersOfAllContexts(exchange: ServerWebExchange?): Mono<ResponseEntity<ListOfEventHandlers>> {
        return eventHandlerAdmin.listAll()
            .map {
                // map accepts a null instance and then leaves synapseInstanceId unset.
                map(it, topologyFinder.findTopology().findSynapse(Handler(it.id())))
            }
            .collectList()
            .map {
                ListOfEventHandlers().apply { items = it }
            }
            .map { ResponseEntity.ok(it) }
    }

    override fun registerEventHandler(
        context: String,
        eventHandlerRegistration: Mono<EventHandlerRegistration>,
        exchange: ServerWebExchange
    ): Mono<ResponseEntity<EventHandler>> {
        // identifierFactory is called once per received body. The new id is then used both for the
        // subscription and for the Location header.
        return eventHandlerRegistration
            .flatMap { register(context, identifierFactory(), it) }
            .map {
                // The Location is the request URI text plus '/' plus the id. For example, a
                // request to "/h" that registers id "abc" gives "/h/abc".
                ResponseEntity.created(URI(exchange.request.uri.toString() + '/' + it.id)).body(it)
            }
    }

    override fun replaceEventHandler(
        context: String,
        eventHandlerId: String,
        eventHandlerRegistration: Mono<EventHandlerRegistration>,
        exchange: ServerWebExchange
    ): Mono<ResponseEntity<EventHandler>> {
        // The handler is updated first. Only SubscriptionNotFoundException leads to registration;
        // any other update error reaches the caller unchanged.
        return eventHandlerRegistration
            .flatMap { r ->
                update(context, eventHandlerId, r)
                    .map { ResponseEntity.ok(it) }
                    // an unknown handler is registered under the given id instead, and the request
                    // URI, which ends with that id, is its Location
                    .onErrorResume(SubscriptionNotFoundException::class.java) {
                        register(context, eventHandlerId, r)
                            .map {
                                ResponseEntity.created(exchange.request.uri).body(it)
                            }
                    }
            }

    }


    /**
     * A missing handler still yields 204, so deleting twice gives the same answer. Other
     * unsubscribe errors are not swallowed.
     */
    override fun unregisterEventHandler(
        context: String,
        eventHandlerId: String,
        exchange: ServerWebExchange
    ): Mono<ResponseEntity<Void>> {
        return unregister(
            context,
            eventHandlerId
        )
            .onErrorComplete(SubscriptionNotFoundException::class.java)
            .then(Mono.just(ResponseEntity.noContent().build()))
    }

    /**
     * fromSupplier defers the endpointTypes call until the Mono is subscribed, not when this
     * method runs.
     */
    override fun eventEndpointTypes(exchange: ServerWebExchange?): Mono<ResponseEntity<Flux<EndpointType>>> {
        return Mono.fromSupplier {
            ResponseEntity.ok(
                Flux.fromIterable(eventExecutorFactory.endpointTypes()).map {
                    EndpointType().apply {
                        name = it.name
                        description = it.description
                    }
                }
            )
        }
    }

    /**
     * A null enabled parameter means enable. The 200 with no body is sent only after the admin
     * call completes.
     */
    override fun enableEventHandler(
        context: String,
        eventHandlerId: String,
        enabled: Boolean?,
        exchange: ServerWebExchange?
    ): Mono<ResponseEntity<Void>> {
        return eventHandlerAdmin.enable(context, eventHandlerId, enabled ?: true)
            .then(Mono.just(ResponseEntity.ok().build()))
    }


    private fun eventHandler(context: String, eventHandlerId: String): Mono<EventHandler> =
        eventHandlerAdmin.get(context, eventHandlerId)
            .map {
                map(it, topologyFinder.findTopology().findSynapse(Handler(it.id())))
            }

    /**
     * The handlers of one context are gathered into a single list. A context with no handlers
     * gives an empty items list rather than an empty Mono.
     */
    private fun list(context: String): Mono<ListOfEventHandlers> =
        eventHandlerAdmin.list(context)
            .map {
                map(it, topologyFinder.findTopology().findSynapse(Handler(it.id())))
            }
            .collectList().map {
                ListOfEventHandlers().apply { items = it }
            }

    /**
     * subscribe emits the id under which the subscription was stored, and that id is then read
     * back. synapseInstanceId is left null here because no topology lookup is made.
     */
    fun register(
        context: String,
        eventHandlerId: String,
        eventHandlerRegistration: EventHandlerRegistration
    ): Mono<EventHandler> =
        eventHandlerAdmin.subscribe(HttpRegisterEventHandler(context, eventHandlerId, eventHandlerRegistration))
            .flatMap { eventHandlerAdmin.get(context, it) }
            .map { this.map(it, null) }

    /**
     * URI.create throws on an endpoint url that is not a valid URI, which fails the surrounding
     * stream. names is copied into a new LinkedList, so the model does not share the
     * subscription's collection.
     */
    private fun map(it: EventSubscription, synapse: SynapseInstance?): EventHandler =
        EventHandler().apply {
            id = it.id()
            endpoint = URI.create(it.endpoint().url())
            endpointType = it.endpoint().type()
            endpointOptions = it.endpoint().options().map {
                EndpointOption().apply {
                    key = it.key
                    value = it.value
                }
            }
            batchSize = it.batchSize()
            clientId = it.clientId()
            componentName = it.componentName()
            start = it.startIndex()
            names = LinkedList(it.names())
            enabled = it.enabled()
            serverAuthenticationId= it.serverAuthenticationId()
            clientAuthenticationId = it.clientAuthenticationId()
            context = it.context()
            synapseInstanceId = synapse?.id
            lastError = it.lastError()
        }

    private fun unregister(context: String, eventHandlerId: String): Mono<Void> =
        eventHandlerAdmin.unsubscribe(context, eventHandlerId)


    /**
     * then discards the value of update, and the stored state is read only once update completes.
     * This way the response shows the defaults applied by HttpRegisterEventHandler and by the
     * admin.
     */
    private fun update(
        context: String,
        eventHandlerId: String,
        eventHandlerRegistration: EventHandlerRegistration
    ): Mono<EventHandler> =
        eventHandlerAdmin.update(HttpRegisterEventHandler(context, eventHandlerId, eventHandlerRegistration))
            .then(eventHandlerAdmin.get(context, eventHandlerId))
            .map { this.map(it, null) }

    /**
     * Adapts a request body to EventSubscription under a caller-chosen id. Missing fields get
     * defaults: a random clientId and componentName, enabled true, and lastError always null.
     */
    private class HttpRegisterEventHandler(
        private val context: String,
        private val eventHandlerId: String,
        private val registration: EventHandlerRegistration
    ) :
        EventSubscription {
        /**
         * The UUID is drawn once at construction, so every clientId() call on the same instance
         * returns the same value.
         */
        private val clientId: String = registration.clientId ?: UUID.randomUUID().toString()
        private val componentName: String = registration.componentName ?: UUID.randomUUID().toString()
        private val endpoint = HttpEndpoint(
            registration.endpoint, registration.endpointType, registration.endpointOptions
        )

        override fun clientId(): String = clientId

        override fun componentName(): String = componentName

        /**
         * A new HashSet is built on each call, and names repeated in the request collapse to one.
         */
        override fun names(): Set<String> = HashSet(registration.names)

        override fun context(): String = context

        override fun startIndex(): Long = registration.start

        override fun batchSize(): Int = registration.batchSize

        override fun endpoint(): Endpoint = endpoint

        override fun id(): String = eventHandlerId

        /**
         * A registration that leaves enabled null is treated as enabled.
         */
        override fun enabled(): Boolean = registration.enabled ?: true

        override fun lastError(): String? = null

        override fun serverAuthenticationId(): String? = registration.serverAuthenticationId
        override fun clientAuthenticationId(): String? = registration.clientAuthenticationId
    }

}
