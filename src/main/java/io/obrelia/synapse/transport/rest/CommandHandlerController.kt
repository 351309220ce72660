/*
 * Exposes command handler subscriptions through a reactive Spring REST controller, translating
 * between the API model types and the CommandSubscription objects managed by CommandHandlerAdmin.
 * An incoming registration is wrapped in HttpCommandHandler and handed to the admin's subscribe or
 * update. The stored subscription is then read back with get and converted by map, so responses
 * show what the admin holds rather than echoing the request. Replace falls back to registering
 * under the path id when the update raises SubscriptionNotFoundException, and unregister treats
 * that same exception as success.
 */
package io.obrelia.synapse.transport.rest

import io.obrelia.synapse.CommandExecutorFactory
import io.obrelia.synapse.IdentifierFactory
import io.obrelia.synapse.api.CommandHandlersApi
import io.obrelia.synapse.base.CommandSubscription
import io.obrelia.synapse.command.handler.CommandHandlerAdmin
import io.obrelia.synapse.exception.SubscriptionNotFoundException
import io.obrelia.synapse.model.CommandHandler
import io.obrelia.synapse.model.CommandHandlerRegistration
import io.obrelia.synapse.model.EndpointOption
import io.obrelia.synapse.model.EndpointType
import io.obrelia.synapse.model.ListOfCommandHandlers
import java.net.URI
import java.util.LinkedList
import java.util.HashSet
import java.util.UUID
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.server.ServerWebExchange
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

@RestController
@CrossOrigin
class CommandHandlerController(private val commandHandlerAdmin: CommandHandlerAdmin,
                               private val commandExecutorFactory: CommandExecutorFactory,
                               private val identifierFactory: IdentifierFactory) : CommandHandlersApi {

    override fun getCommandHandler(context: String,
                                   commandHandlerId: String,
                                   exchange: ServerWebExchange): Mono<ResponseEntity<CommandHandler>> {
        // If the admin's get emits nothing, map never runs and the returned Mono completes empty
        // instead of carrying a response entity.
        return commandHandler(context, commandHandlerId).map {
            ResponseEntity.ok(it)
        }
    }

    override fun listCommandHandlersAllContexts(exchange: ServerWebExchange?): Mono<ResponseEntity<ListOfCommandHandlers?>> {
        // The collected list wraps whatever listAll emits; an empty flux gives a wrapper with zero
        // items, not an error.
        val list = commandHandlerAdmin.listAll().map { commandHandler -> map(commandHandler) }.collectList().map {
            ListOfCommandHandlers().apply { items = it }
        }
        return list.map {
            ResponseEntity.ok(it)
        }
    }

    override fun listCommandHandlers(context: String, exchange: ServerWebExchange): Mono<ResponseEntity<ListOfCommandHandlers?>> {
        return list(context).map {
            ResponseEntity.ok(it)
        }
    }

    override fun registerCommandHandler(context: String,
                                        commandHandlerRegistration: Mono<CommandHandlerRegistration>,
                                        exchange: ServerWebExchange): Mono<ResponseEntity<CommandHandler>> {
        // identifierFactory is called inside flatMap, so a new id is drawn only once the request
        // body arrives. The Location header is the request URI plus "/" plus that id, e.g. a POST
        // to .../handlers yields .../handlers/<id>.
        return commandHandlerRegistration.flatMap { register(context, identifierFactory(), it) }.map {
            ResponseEntity.created(URI(exchange.request.uri.toString() + "/" + it.id)).body(it)
        }
    }

    override fun replaceCommandHandler(context: String,
                                       commandHandlerId: String,
                                       commandHandlerRegistration: Mono<CommandHandlerRegistration>,
                                       exchange: ServerWebExchange): Mono<ResponseEntity<CommandHandler>> {
        // Update is tried first and answers 200. Only SubscriptionNotFoundException switches to
        // registering under the caller's id, which answers 201. Any other error propagates
        // unchanged.
        return commandHandlerRegistration.flatMap { registration ->
            update(context, commandHandlerId, registration).map<ResponseEntity<CommandHandler>> { ResponseEntity.ok(it) }.onErrorResume(SubscriptionNotFoundException::class.java) {
                // The request URI already ends with the id, so it is the Location as it is
                register(context, commandHandlerId, registration).map {
                    ResponseEntity.created(exchange.request.uri).body(it)
                }
            }
        }
    }

    override fun unregisterCommandHandler(context: String,
                                          commandHandlerId: String,
                                          exchange: ServerWebExchange): Mono<ResponseEntity<Void>> {
        // A subscription that does not exist still answers 204, so repeating the same delete gives
        // the same response.
        return unregister(context, commandHandlerId).onErrorComplete(SubscriptionNotFoundException::class.java).then(Mono.just(ResponseEntity.noContent().build()))
    }

    override fun commandEndpointTypes(exchange: ServerWebExchange?): Mono<ResponseEntity<Flux<EndpointType>>> {
        // fromSupplier defers reading endpointTypes until the Mono is subscribed. Only name and
        // description are carried over into each EndpointType.
        return Mono.fromSupplier {
            ResponseEntity.ok(
                Flux.fromIterable(commandExecutorFactory.endpointTypes())
                    .map {
                        EndpointType().apply {
                            name = it.name
                            description = it.description
                        }
                    }
            )
        }
    }

    /**
     * A missing enabled parameter is treated as true, so a call without it enables the handler.
     */
    override fun enableCommandHandler(context: String, commandHandlerId: String, enabled: Boolean?, exchange: ServerWebExchange?): Mono<ResponseEntity<Void?>> =
        commandHandlerAdmin.enable(context, commandHandlerId, enabled ?: true)
        .then(Mono.just(ResponseEntity.ok().build()))

    fun commandHandler(context: String, commandHandlerId: String): Mono<CommandHandler?> {
        return commandHandlerAdmin.get(context, commandHandlerId).map { s -> map(s) }
    }

    private fun list(context: String): Mono<ListOfCommandHandlers?> {
        return commandHandlerAdmin.list(context).map { s -> map(s) }.collectList().map {
            ListOfCommandHandlers().apply { items = it }
        }
    }

    /**
     * Builds the API view of a subscription field by field. The subscription's names are copied
     * into a LinkedList, and each endpoint option pair becomes an EndpointOption.
     */
    private fun map(subscription: CommandSubscription): CommandHandler = CommandHandler().also {
        // URI.create throws on a malformed URL string, and that exception fails the Mono that is
        // doing the mapping.
        it.endpoint = URI.create(subscription.endpoint().url())
        it.endpointType = subscription.endpoint().type()
        it.endpointOptions = subscription.endpoint().options().map { (key, value) ->
            EndpointOption().apply {
            this.key = key
            this.value = value
        }
        }
        it.id = subscription.id()
        it.names = LinkedList(subscription.names())
        it.loadFactor = subscription.loadFactor()
        it.clientId = subscription.clientId()

        it.componentName = subscription.componentName()
        it.enabled = subscription.enabled()
        it.serverAuthenticationId = subscription.serverAuthenticationId()
        it.clientAuthenticationId = subscription.clientAuthenticationId()
        it.lastError = subscription.lastError()
        it.maxConcurrency = subscription.maxConcurrency()
    }

    private fun register(context: String, id: String, commandHandlerRegistration: CommandHandlerRegistration): Mono<CommandHandler> {
        // subscribe emits an id, which is used to fetch the stored subscription, so defaults
        // applied by the admin appear in the response.
        return commandHandlerAdmin.subscribe(HttpCommandHandler(context, id, commandHandlerRegistration)).flatMap {
            commandHandlerAdmin.get(
                context, it)
        }.map { map(it)}
    }

    private fun unregister(context: String, commandHandlerId: String): Mono<Void> {
        return commandHandlerAdmin.unsubscribe(context, commandHandlerId)
    }

    private fun update(context: String, commandHandlerId: String, commandHandlerRegistration: CommandHandlerRegistration): Mono<CommandHandler> {
        // The get Mono is subscribed only after update completes. If update errors, get never runs
        // and the error reaches the onErrorResume in replaceCommandHandler.
        return commandHandlerAdmin.update(HttpCommandHandler(context, commandHandlerId, commandHandlerRegistration)).then(
            commandHandlerAdmin.get(context, commandHandlerId)
        ).map { map(it) }
    }

    /**
     * Http Command Handler implementation of [CommandSubscription] backed by a [CommandHandlerRegistration];
     * a missing clientId or componentName defaults to a random UUID
     */
    private class HttpCommandHandler(private val context: String, private val id: String, private val registration: CommandHandlerRegistration) : CommandSubscription {

        /**
         * The fallback UUIDs are generated once, when the instance is constructed, so repeated
         * calls to clientId() and componentName() agree. Each new request that omits these fields
         * gets fresh values.
         */
        private val clientId = registration.clientId ?: UUID.randomUUID().toString()
        private val componentName = registration.componentName ?: UUID.randomUUID().toString()
        private val endpoint = HttpEndpoint(registration.endpoint, registration.endpointType, registration.endpointOptions)
        override fun id(): String = id
        override fun loadFactor(): Int = registration.loadFactor
        override fun endpoint(): HttpEndpoint = endpoint
        /**
         * Copying into a HashSet drops duplicate names, e.g. ["a","a","b"] becomes {"a","b"}.
         */
        override fun names(): Set<String> = HashSet(registration.names)
        override fun clientId(): String = clientId
        override fun componentName(): String = componentName
        override fun context(): String = context
        /**
         * Defaults for omitted fields are enabled true and concurrency 1. lastError is always null
         * for an incoming registration.
         */
        override fun enabled(): Boolean = registration.enabled ?: true
        override fun lastError(): String? = null
        override fun maxConcurrency(): Int = registration.concurrency ?: 1
        override fun serverAuthenticationId(): String? = registration.serverAuthenticationId
        override fun clientAuthenticationId(): String? = registration.clientAuthenticationId
    }

}
