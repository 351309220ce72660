package io.obrelia.synapse.axonserver

import io.obrelia.axonserver.connector.ResultStreamPublisher
import io.obrelia.axonserver.grpc.admin.ContextUpdateType
import io.obrelia.synapse.AxonServerConnectionManager
import io.obrelia.synapse.config.SynapseProperties
import io.obrelia.synapse.utils.isUnimplemented
import io.grpc.Status
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.reactive.asFlow
import kotlinx.coroutines.reactor.awaitSingleOrNull
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.context.SmartLifecycle
import org.springframework.stereotype.Controller
import reactor.core.publisher.Mono

/**
 * Tracks the server's contexts and tells registered listeners when one is created or deleted.
 */
@Controller
class AxonServerContextController(
    private val axonServerConnectionManager: AxonServerConnectionManager,
    private val synapseProperties: SynapseProperties
) : SmartLifecycle {

    /**
     * The IO dispatcher keeps the blocking admin calls off other threads; its coroutines are
     * cancelled in stop, and the scope stays usable for the next start.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO)
    private var running = false

    companion object {
        val logger: Logger = LoggerFactory.getLogger(AxonServerContextController::class.java)
    }

    override fun start() {
        running = true
        coroutineScope.launch {
            listenToContexts()
        }
    }

    /**
     * Cleared once the server turns out to lack the admin API, which ends the polling loop for
     * good.
     */
    private var adminApiAvailable = true

    private suspend fun listenToContexts() {
        // After the update stream ends or fails, waits ten seconds, then reloads the full context
        // list and resubscribes.
        while (running && adminApiAvailable) {
            try {
                val contextOverviews = Mono.fromFuture {
                    axonServerConnectionManager.adminChannel().allContexts
                }.awaitSingleOrNull()
                // Names starting with an underscore are skipped and never reported to listeners.
                // Contexts not known yet, such as those created while no update stream was open,
                // are announced as created.
                contextOverviews?.forEach { if (!it.name.startsWith("_")) addAndAnnounce(it.name) }
                ResultStreamPublisher { axonServerConnectionManager.adminChannel().subscribeToContextUpdates() }.asFlow()
                    .collect { update ->
                        when (update.type) {
                            ContextUpdateType.CREATED -> {
                                // Listeners hear only of contexts not yet known, so a context seen
                                // on reload is not announced twice.
                                addAndAnnounce(update.context)
                            }

                            ContextUpdateType.DELETED -> {
                                // A delete is passed on only if the context was known.
                                if (contexts.remove(update.context)) {
                                    listeners.forEach {
                                        it(SimpleContextUpdate(update.context, ContextUpdateType.DELETED))
                                    }
                                }
                            }

                            else -> {}
                        }

                    }
            } catch (e: Exception) {
                val status = Status.fromThrowable(e)
                // Server without the admin API: fall back to the default context only
                if (status.isUnimplemented()) {
                    // The default context becomes the only known one, announced once, and no
                    // updates follow.
                    addAndAnnounce(synapseProperties.defaultContext)
                    adminApiAvailable = false
                } else {
                    e.printStackTrace()
                }

            }
            logger.info("Listen to contexts $contexts")
            delay(10.seconds.inWholeMilliseconds)
        }
    }

    /**
     * Listeners hear of a context as created only when it was not known yet.
     */
    private fun addAndAnnounce(context: String) {
        if (contexts.add(context)) {
            listeners.forEach { it(SimpleContextUpdate(context)) }
        }
    }

    override fun stop() {
        // Cancelling the scope's coroutines ends the pending delay or stream at once; clearing the
        // flag alone would not.
        coroutineScope.coroutineContext.cancelChildren()
        running = false
    }

    /**
     * Thread-safe sets: the polling coroutine changes and reads them while listeners register on
     * other threads.
     */
    private val listeners: MutableSet<(ContextUpdate) -> Unit> = CopyOnWriteArraySet()
    internal val contexts: MutableSet<String> = ConcurrentHashMap.newKeySet()

    override fun isRunning() = running

    fun registerListener(contextUpdate: (ContextUpdate) -> Unit): Runnable {
        listeners.add(contextUpdate)
        // A new listener first hears every context already known, as created events, then later
        // changes.
        contexts.forEach { contextUpdate(SimpleContextUpdate(it)) }
        // Running the returned handle unregisters the listener; known contexts are kept.
        return Runnable {
            listeners.remove(contextUpdate)
        }
    }

}
