/*
 * Serves the REST endpoints for command handlers. It converts between the API models
 * (CommandHandlerRegistration in, CommandHandler out) and the CommandSubscription objects that
 * CommandHandlerAdmin stores. Each incoming registration is wrapped in the private
 * HttpCommandHandler adapter and passed to the admin's subscribe or update. The result is then
 * read back with get and converted by map, so responses show what the admin holds rather than
 * echoing the request. Every method returns a Reactor Mono chain, so nothing runs until the
 * framework subscribes.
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
import java.util.HashSet
import java.util.LinkedList
import java.util.UUID
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.http.ResponseEntity.ok
import org.springframework.http.ResponseEntity.status
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.stereotype.Component
import org.springframework.web.server.ServerWebExchange
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

@CrossOrigin
@Component
class CommandHandlerRestDelegate(
    private val commandHandlerAdmin: CommandHandlerAdmin,
    private val commandExecutorFactory: CommandExecutorFactory,
    private val identifierFactory: IdentifierFactory
) : CommandHandlersApi {

    override fun getCommandHandler(
        context: String,
        commandHandlerId: String,
        exchange: ServerWebExchange
    ): Mono<ResponseEntity<CommandHandler>> {
        // Any error from the admin lookup passes through unchanged; no not-found mapping happens
        // here.
        return commandHandler(context, commandHandlerId).map { ok(it) };
    }

    override fun listCommandHandlers(
        context: String,
        exchange: ServerWebExchange
    ): Mono<ResponseEntity<ListOfCommandHandlers>> {
        return list(context).map { ok(it); }
    }

    override fun listCommandHandlersAllContexts(exchange: ServerWebExchange?): Mono<ResponseEntity<ListOfCommandHandlers>> {
       // Covers every context, and each subscription goes through the same map conversion as the
       // single-context list.
       return commandHandlerAdmin.listAll().map{map(it)}.collectList().map { ListOfCommandHandlers().items(it) }.map { ResponseEntity.ok(it) }
    }

    override fun registerCommandHandler(
        context: String,
        commandHandlerRegistration: Mono<CommandHandlerRegistration>,
        exchange: ServerWebExchange
    ): Mono<ResponseEntity<CommandHandler>> {
        // identifierFactory is invoked once per registration body to produce a new id. The
        // Location header appends the stored handler's id to the request URI, so ".../handlers"
        // with id "abc" becomes ".../handlers/abc".
        return commandHandlerRegistration.flatMap { register(context, identifierFactory.invoke(), it) }
            .map { body: CommandHandler ->
                ResponseEntity.created(URI(exchange.request.uri.toString() + "/" + body.id)).body(body)
            }
    }

    override fun replaceCommandHandler(
        context: String,
        commandHandlerId: String,
        commandHandlerRegistration: Mono<CommandHandlerRegistration>,
        exchange: ServerWebExchange
    ): Mono<ResponseEntity<CommandHandler>> {
        // Only SubscriptionNotFoundException triggers the fallback; any other update error
        // propagates. A successful update answers 200, while the fallback answers 201.
        return commandHandlerRegistration.flatMap { r ->
            update(context, commandHandlerId, r).map { ResponseEntity.ok(it) }
                // unknown handler: register it under the given id instead, at the request URI
                .onErrorResume(SubscriptionNotFoundException::class.java) {
                    // The id is already in the request path, so the request URI itself serves as
                    // the Location.
                    register(context, commandHandlerId, r).map { body ->
                        ResponseEntity.created(exchange.request.uri)
                            .body(body)
                    }
                }
        }
    }

    override fun unregisterCommandHandler(
        context: String,
        commandHandlerId: String,
        exchange: ServerWebExchange
    ): Mono<ResponseEntity<Void>> {
        // then drops the completion signal and answers 204 only after unsubscribe completes; an
        // unsubscribe error skips the 204.
        return unregister(context, commandHandlerId).then(Mono.just(status(HttpStatus.NO_CONTENT).build()))
    }

    override fun commandEndpointTypes(exchange: ServerWebExchange?): Mono<ResponseEntity<Flux<EndpointType>>> {
        // fromSupplier defers the endpointTypes call until subscription. The body is itself a
        // Flux, so each type is converted to a name/description model as the body is streamed.
        return Mono.fromSupplier {
            ok(
                Flux.fromIterable(commandExecutorFactory.endpointTypes())
                    .map { et -> EndpointType().name(et.name).description(et.description) })
        }
    }

    override fun enableCommandHandler(
        context: String,
        commandHandlerId: String,
        enabled: Boolean?,
        exchange: ServerWebExchange?
    ): Mono<ResponseEntity<Void>> {
        // A missing enabled parameter is treated as true, so omitting it enables the handler; the
        // answer is 200 with an empty body.
        return commandHandlerAdmin.enable(context, commandHandlerId, enabled?:true).then(Mono.just(ok().build()))
    }

    /**
     * Looks up one subscription and converts it with map; getCommandHandler builds its response
     * from this.
     */
    fun commandHandler(context: String, commandHandlerId: String): Mono<CommandHandler> {
        return this.commandHandlerAdmin.get(context, commandHandlerId).map { subscription -> this.map(subscription) };
    }

    private fun list(context: String): Mono<ListOfCommandHandlers> {
        return this.commandHandlerAdmin.list(context).map { subscription -> this.map(subscription) }.collectList()
            .map { ListOfCommandHandlers().apply { items = it } };
    }


    /**
     * Presents a registration as a CommandSubscription, taking context and id from the caller
     * rather than from the registration body.
     */
    private class HttpCommandHandler(
        private val context: String,
        private val id: String,
        private val registration: CommandHandlerRegistration
    ) :
        CommandSubscription {
            /**
             * The random fallback is generated once per instance, so repeated clientId() calls
             * agree. A later update that also omits the field gets a new value.
             */
            private val clientId: String = registration.clientId?: UUID.randomUUID().toString()
            private val componentName: String = registration.componentName?: UUID.randomUUID().toString()
            /**
             * Built once at construction from the registration's url, type and options.
             */
            private val endpoint: HttpEndpoint = HttpEndpoint(registration.endpoint, registration.endpointType, registration.endpointOptions)
        override fun id(): String {
            return id
        }

        override fun loadFactor(): Int {
            return registration.loadFactor
        }

        override fun endpoint(): HttpEndpoint {
           return endpoint
        }

        override fun names(): MutableSet<String> {
            // Returns a fresh copy, so callers cannot mutate the registration's names; duplicate
            // names collapse into one entry.
            return HashSet(registration.names);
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
            // An absent flag means enabled, matching the default in enableCommandHandler.
            return registration.enabled?: true
        }

        override fun lastError(): String? {
            return null;
        }

        override fun serverAuthenticationId(): String? {
            return registration.serverAuthenticationId
        }

        override fun clientAuthenticationId(): String? {
            return registration.clientAuthenticationId
        }
    }

    /**
     * Accepts any CommandSubscription the admin returns, not only HttpCommandHandler. Endpoint
     * option keys and values must be Strings, because each one is cast with as.
     */
    private fun map(cs: CommandSubscription): CommandHandler {
        val commandHandler = CommandHandler()
        commandHandler.endpoint = URI.create(cs.endpoint().url())
        commandHandler.endpointType = cs.endpoint().type()
        commandHandler.endpointOptions = cs.endpoint().options().entries.map {
            EndpointOption().key(it.key as String).value(it.value as String)
        }
        commandHandler.id = cs.id()
        // The list order follows the iteration order of the set returned by names().
        commandHandler.names = LinkedList(cs.names())
        commandHandler.loadFactor = cs.loadFactor()
        commandHandler.clientId = cs.clientId()
        commandHandler.componentName = cs.componentName()
        commandHandler.enabled(cs.enabled())
        commandHandler.serverAuthenticationId = cs.serverAuthenticationId()
        commandHandler.clientAuthenticationId = cs.clientAuthenticationId()
        commandHandler.lastError = cs.lastError()
        return commandHandler
    }

    /**
     * The value emitted by subscribe serves as the id for the follow-up get, so the response
     * reflects the stored subscription.
     */
    fun register(context: String, id: String, commandHandlerRegistration: CommandHandlerRegistration): Mono<CommandHandler> {
        return commandHandlerAdmin
            .subscribe(HttpCommandHandler(context, id, commandHandlerRegistration))
            .flatMap { commandHandlerAdmin.get(context, it)}.map { this.map(it) }
    }

    private fun unregister(context: String, commandHandlerId: String): Mono<Void> {
        return commandHandlerAdmin.unsubscribe(context, commandHandlerId)
    }

    private fun update(
        context: String,
        commandHandlerId: String,
        commandHandlerRegistration: CommandHandlerRegistration
    ): Mono<CommandHandler> {
        // then subscribes to the get only after update completes, so the read sees the change. An
        // update error skips the read and reaches the fallback in replaceCommandHandler.
        return commandHandlerAdmin
            .update(HttpCommandHandler(context, commandHandlerId, commandHandlerRegistration))
            .then(commandHandlerAdmin.get(context, commandHandlerId))
           .map { this.map(it) }
    }
}
