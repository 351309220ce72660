/*
 * Keeps Axon Server command handler registrations in step with stored command subscriptions. When
 * storage signals it is ready, every enabled subscription is registered; later add, update and
 * delete events from storage register, cancel and re-register, or cancel handlers, tracked by
 * subscription id in one shared Registrations holder. Registering reads the subscription's
 * authentication first, then opens a command channel for its context and client, creates an
 * executor for its endpoint and registers one handler per command name, all running on a shared
 * fixed thread pool. Deleting a context disables its enabled subscriptions, and stopping the
 * lifecycle cancels all registrations.
 */
package io.obrelia.synapse.command.handler.impl

import io.obrelia.axonserver.connector.command.CommandChannel
import io.obrelia.synapse.AxonServerConnectionManager
import io.obrelia.synapse.ClientIdentification
import io.obrelia.synapse.CommandExecutorFactory
import io.obrelia.synapse.command.handler.contextDeletedErrorMessage
import io.obrelia.synapse.security.authenticationReadErrorMessage
import io.obrelia.synapse.subscribeAnd
import io.obrelia.synapse.axonserver.AxonServerContextController
import io.obrelia.synapse.axonserver.ContextUpdate
import io.obrelia.synapse.base.CommandSubscription
import io.obrelia.synapse.connector.Registrations
import io.obrelia.synapse.security.AuthenticationStorageHelper
import io.obrelia.synapse.security.MaybeAuthenticatedSubscription
import io.obrelia.synapse.storage.CommandSubscriptionStorage
import io.obrelia.synapse.storage.CommandSubscriptionUpdate
import io.obrelia.synapse.storage.UpdateType
import io.micrometer.core.instrument.MeterRegistry
import kotlinx.coroutines.asCoroutineDispatcher
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.SmartLifecycle
import org.springframework.stereotype.Component
import reactor.core.scheduler.Schedulers
import java.time.Duration
import java.util.concurrent.Executors
import java.util.function.Function
import javax.annotation.PreDestroy

@Component
class CommandHandlerService(
    private val commandChannelProvider: Function<ClientIdentification, CommandChannel>,
    private val commandExecutorFactory: CommandExecutorFactory,
    private val commandSubscriptionRepository: CommandSubscriptionStorage,
    private val meterRegistry: MeterRegistry,
    axonServerContextController: AxonServerContextController,
    @Value("\${command.handler.threads:4}") private val dispatcherThreadCount: Int,
    private val authenticationStorageHelper: AuthenticationStorageHelper
) : SmartLifecycle {

    /**
     * Holds the handler registrations created in startCommandHandler under each subscription id,
     * so updates, deletes and stop can cancel them by id.
     */
    private val registrations = Registrations()
    private val logger = LoggerFactory.getLogger(CommandHandlerService::class.java)
    /**
     * Only reports the lifecycle state; it is set by start and cleared by stop even when
     * cancelling fails.
     */
    @Volatile
    private var running: Boolean = false

    /**
     * Spring uses this constructor; it wraps the connection manager's commandChannel lookup as the
     * channel provider function taken by the primary constructor.
     */
    @Autowired
    constructor(
        connectionManager: AxonServerConnectionManager,
        commandSubscriptionRepository: CommandSubscriptionStorage,
        commandExecutorFactory: CommandExecutorFactory,
        meterRegistry: MeterRegistry,
        axonServerContextController: AxonServerContextController,
        @Value("\${command.handler.threads:4}") dispatcherThreadCount: Int,
        authenticationStorageHelper: AuthenticationStorageHelper
    ) : this(
        { clientIdentification: ClientIdentification ->
            connectionManager.commandChannel(
                clientIdentification
            )
        },
        commandExecutorFactory,
        commandSubscriptionRepository,
        meterRegistry,
        axonServerContextController,
        dispatcherThreadCount,
        authenticationStorageHelper
    )

    /**
     * Listeners are attached during construction, so handlers start on the storage ready signal
     * rather than in start().
     */
    init {
        commandSubscriptionRepository.registerListener(this::subscriptionUpdated)
        commandSubscriptionRepository.registerReadyListener(this::startHandlers)
        axonServerContextController.registerListener(this::contextUpdated)
    }

    /**
     * Pool size comes from command.handler.threads, defaulting to 4, and is shared by every
     * command handler of every subscription.
     */
    private val commandHandlerCoroutineDispatcher =
        Executors.newFixedThreadPool(dispatcherThreadCount).asCoroutineDispatcher()

    /**
     * The pool's threads are no daemons, so the pool is shut down when the service is destroyed.
     */
    @PreDestroy
    fun destroy() = commandHandlerCoroutineDispatcher.close()


    /**
     * Registers every enabled subscription; an error from findAll is only logged, while
     * authentication errors are handled per subscription inside register.
     */
    internal fun startHandlers() {
        commandSubscriptionRepository.findAll()
            .filter { it.enabled() }
            .subscribeAnd({ register(it) }, {
                logger.warn("Error registering command handlers", it)
            })
    }

    /**
     * Only context deletions act: each enabled subscription of that context is disabled with
     * contextDeletedErrorMessage, and errors are printed rather than propagated.
     */
    private fun contextUpdated(update: ContextUpdate) {
        if (update.isDelete) {
            commandSubscriptionRepository.findByContext(update.context())
                .filter { it.enabled() }
                .flatMap { commandSubscriptionRepository.disable(it.id(), contextDeletedErrorMessage) }
                .subscribeAnd(onError = { it.printStackTrace() })
        }
    }

    /**
     * An update whose needed subscription is null does nothing.
     */
    private fun subscriptionUpdated(commandSubscriptionUpdate: CommandSubscriptionUpdate) {
        when (commandSubscriptionUpdate.type()) {
            UpdateType.ADD -> commandSubscriptionUpdate.subscription()?.let {
                register(it)
            }

            // An update that disables a subscription cancels its handlers and then register
            // returns early, so no handlers remain.
            UpdateType.UPDATE -> commandSubscriptionUpdate.subscription()?.let { replace(it) }
            // Deletes carry only the old subscription, so its id is used to cancel the handlers.
            UpdateType.DELETE -> commandSubscriptionUpdate.oldSubscription()?.also { subscription ->
                registrations.cancel(subscription.id())
                    .subscribeOn(Schedulers.boundedElastic())
                    .subscribeAnd(onError = {
                        logger.warn("Error cancelling command subscription {}", subscription.id(), it)
                    })
            }
        }
    }

    /**
     * Cancel must finish before registering again, otherwise old and new handlers would coexist
     * for the same names; if cancelling fails, the updated subscription stays unregistered.
     */
    private fun replace(subscription: CommandSubscription) {
        registrations.cancel(subscription.id())
            .subscribeOn(Schedulers.boundedElastic())
            .subscribeAnd(onError = {
                logger.warn("Error cancelling command subscription {}", subscription.id(), it)
            }, onSuccess = {
                register(subscription)
            })
    }

    private fun register(subscription: CommandSubscription) {
        if (!subscription.enabled()) {
            return
        }

        // A failure to read authentication disables the subscription with
        // authenticationReadErrorMessage so it is not retried on the next start.
        authenticationStorageHelper.retrieveAuthentication(subscription).subscribeAnd({
            startCommandHandler(it)
        }, {
            commandSubscriptionRepository.disable(subscription.id(), authenticationReadErrorMessage).subscribe()
            logger.error(it.message, it)
        }, {
            logger.info("Started command handler")
        })

    }

    /**
     * The Axon Server token is null when the subscription has no server authentication.
     */
    private fun startCommandHandler(maybeAuthenticatedSubscription: MaybeAuthenticatedSubscription<CommandSubscription>) {
        val subscription = maybeAuthenticatedSubscription.subscription
        val commandChannel = commandChannelProvider.apply(
            ClientIdentification(
                subscription.context(),
                subscription.clientId(),
                subscription.componentName(),
                maybeAuthenticatedSubscription.serverAuthentication?.axonServerToken
            )
        )

        val executor = commandExecutorFactory.create(subscription.endpoint(), maybeAuthenticatedSubscription.clientAuthentication)

        // One registration per command name, all sharing one executor and load factor; names A and
        // B give two registrations.
        val handlers = subscription.names().map { name ->
            commandChannel.registerCommandHandler(
                {
                    // A new CommandHandler is built for each incoming command and runs on the
                    // shared dispatcher.
                    CommandHandler(
                        it,
                        executor,
                        meterRegistry,
                        commandHandlerCoroutineDispatcher
                    ).handleCommand()
                }, subscription.loadFactor(), name
            )
        }
        // Stored so later updates, deletes and stop can cancel these handlers by subscription id.
        registrations.put(subscription.id(), handlers.toSet())
    }

    override fun start() {
        running = true
    }

    override fun stop() {
        try {
            // Waits at most one second; a timeout or error is logged and shutdown continues.
            registrations.cancelAll().block(Duration.ofSeconds(1))
        } catch (e: Exception) {
            logger.warn("Failed to cancel command subscriptions", e)
        }
        running = false
    }

    override fun isRunning(): Boolean {
        return running
    }

}
