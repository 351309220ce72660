/*
 * Keeps the storage configuration in an Axon Server context as an event stream. publish serializes
 * an object to JSON and appends it. Starting the lifecycle opens a connection, reads the saved
 * progress token and the context's last token, then streams events from that token. Each streamed
 * event whose payload type matches a registered class is deserialized and handed to its consumers,
 * the matching publish Mono is completed, and the token is saved in the progress row. The running
 * flag gates every reconnect and retry, so stop halts them, and SynapseConfigurationCaughtUpEvent
 * is published when the read token reaches the context's last token.
 */
package io.obrelia.synapse.storage.axonserver

import com.fasterxml.jackson.databind.ObjectMapper
import com.google.protobuf.ByteString
import io.obrelia.axonserver.connector.ResultStreamPublisher
import io.obrelia.axonserver.connector.event.EventChannel
import io.obrelia.axonserver.connector.event.EventStream
import io.obrelia.axonserver.grpc.SerializedObject
import io.obrelia.axonserver.grpc.event.Confirmation
import io.obrelia.axonserver.grpc.event.Event
import io.obrelia.axonserver.grpc.event.EventWithToken
import io.obrelia.synapse.AxonServerConnectionManager
import io.obrelia.synapse.ClientIdentification
import io.obrelia.synapse.connector.SynapseAxonServerConnection
import io.obrelia.synapse.storage.SynapseConfigurationCaughtUpEvent
import io.obrelia.synapse.storage.r2dbc.ProgressMonitor
import io.obrelia.synapse.storage.r2dbc.ProgressMonitorRepository
import io.obrelia.synapse.storage.r2dbc.StorageType
import io.grpc.Status
import io.grpc.StatusRuntimeException
import org.slf4j.LoggerFactory
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.SmartLifecycle
import org.springframework.context.annotation.DependsOn
import org.springframework.dao.DataAccessResourceFailureException
import org.springframework.stereotype.Component
import reactor.core.Disposable
import reactor.core.publisher.Mono
import reactor.core.publisher.MonoSink
import reactor.kotlin.core.publisher.toMono
import reactor.core.scheduler.Schedulers
import reactor.kotlin.core.publisher.toFlux
import reactor.kotlin.core.util.function.component1
import reactor.kotlin.core.util.function.component2
import reactor.util.retry.Retry
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.function.Consumer

/**
 * Id of the row that keeps how far the storage context has been read.
 */
private const val SYNAPSE = "synapse"

@Component
@ConditionalOnProperty(name = ["synapse.storage.type"], havingValue = "axonserver")
@DependsOn("storageChangeDetectorAS")
class AxonServerEventHandler(
    private val axonServerConnectionManager: AxonServerConnectionManager,
    private val properties: AxonServerStorageProperties,
    private val progressMonitorRepository: ProgressMonitorRepository,
    private val objectMapper: ObjectMapper,
    internal val publisher: ApplicationEventPublisher
) : SmartLifecycle {

    /**
     * Uses a fresh random UUID as the client id, so every handler instance connects as a distinct
     * client of the storage context.
     */
    private val clientIdentification = ClientIdentification(properties.context,
        UUID.randomUUID().toString(),
        properties.componentName,
        properties.token)
    /**
     * Makes start and stop act only on a change of state, and is checked again by the reconnect,
     * resubscribe and retry callbacks.
     */
    internal val running = AtomicBoolean()
    /**
     * Maps a published event's message identifier to the sink of the Mono returned by publish,
     * which completes when the stream reads that event back.
     */
    private val pendingEvents = ConcurrentHashMap<String, MonoSink<Void>>()
    /**
     * Set by start; publish reads it, so publishing before start throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var synapseConnection: SynapseAxonServerConnection
    private var eventChannel: EventChannel? = null
    private var initialSubscription: Disposable? = null
    private var processingSubscription: Disposable? = null
    /**
     * Token of the last event whose progress was saved, or -1 when there is no progress; streaming
     * resumes from it.
     */
    internal val nextToken = AtomicLong(-1)
    /**
     * The context's last token, read at connect and refreshed by checkCaughtUp.
     */
    internal val lastTokenAtStart = AtomicLong(-1)
    /**
     * True until the stream has reached lastTokenAtStart; setting it to false is what goes with
     * publishing SynapseConfigurationCaughtUpEvent.
     */
    internal val catchingUp = AtomicBoolean(true)
    /**
     * Whether the progress row exists, so that saving progress updates it instead of inserting it.
     */
    private val progressStored = AtomicBoolean()
    /**
     * How many times checkCaughtUp may find the refreshed last token ahead of the reached token
     * before catching up is ended anyway.
     */
    private val catchUpRuns = AtomicInteger(5)

    /**
     * One consumer per event class; registering the same class again replaces the earlier
     * consumer.
     */
    private val eventDataConsumers =
        ConcurrentHashMap<Class<*>, Consumer<Any>>()

    private val eventWithTokenConsumers =
        ConcurrentHashMap<Class<*>, (EventWithToken, Any) -> Unit>()

    override fun start() {
        if (running.getAndSet(true)) {
            return
        }
        synapseConnection = axonServerConnectionManager.synapseConnection(clientIdentification)
        // A NOT_FOUND status means the configured context does not exist on the server; it only
        // produces a log message.
        synapseConnection.onNextConnectionException {
            if (it is StatusRuntimeException) {
                if (it.status.code == Status.NOT_FOUND.code) {
                    logger.error("""
                    Synapse is configured with the ${StorageType.AXONSERVER} storage type. It's highly recommended to delegate a dedicated context for Synapse's configuration storage.
                    The dedicated context `${properties.context}` hasn't been found. To resolve the issue, consider the following options:
                    1/ Create the dedicated context `${properties.context}`.
                    2/ Configure `synapse.storage.context` with an existing context.
                    3/ Configure `synapse.storage.type` with the ${StorageType.LOCAL} storage type.
                    """.trimIndent().lines().joinToString(" ")
                    )
                }
            }
        }
        synapseConnection.onNextConnection {
            if (running.get()) {
                eventChannel = synapseConnection.eventChannel()
                eventChannel?.let {
                    // Reads the saved token and the context's last token together and retries both
                    // with backoff for up to Long.MAX_VALUE attempts, so an unreachable database
                    // or server only delays streaming.
                    initialSubscription = Mono.zip(findNextToken(),
                        findLastTokenAtStart(it))
                        .retryWhen(
                            Retry.backoff(
                                Long.MAX_VALUE,
                                properties.initialSubscription.retryInterval
                            )
                        )
                        .subscribe { (nextToken, lastTokenAtStart) ->
                            this.nextToken.set(nextToken)
                            this.lastTokenAtStart.set(lastTokenAtStart)
                            // Example: saved token 40 and last token 40 means nothing is left to
                            // catch up, so the event is published before streaming; getAndSet
                            // keeps a later reconnect from publishing it again.
                            if (nextToken >= lastTokenAtStart) {
                                if (catchingUp.getAndSet(false)) {
                                    publisher.publishEvent(SynapseConfigurationCaughtUpEvent)
                                }
                            }
                            if (running.get()) {
                                resumeEventStreamProcessing(it)
                            }
                        }
                }
            }
        }
    }

    /**
     * No row gives -1, and so does a row with a null index; finding the row marks progressStored
     * so later saves update it.
     */
    private fun findNextToken() = progressMonitorRepository.findById(SYNAPSE)
        .doOnNext { logger.debug("Next token {}", it); progressStored.set(true) }
        .map { it.index ?: -1 }
        .defaultIfEmpty(-1)

    private fun findLastTokenAtStart(eventChannel: EventChannel) =
        eventChannel.lastToken
            .toMono()
            .doOnNext { logger.debug("Last token at start {}", it) }

    /**
     * Disposes the previous stream subscription first, so a reconnect or retry replaces the old
     * stream instead of adding a second one.
     */
    internal fun resumeEventStreamProcessing(eventChannel: EventChannel) {
        processingSubscription?.dispose()
        val eventStream = eventChannel.openStream(nextToken.get(), 10)
        processingSubscription = ResultStreamPublisher { eventStream }
            .toFlux()
            .subscribeAnd(
                { processEvent(it, eventChannel, eventStream) },
                {
                    // retry opening the stream after the configured interval
                    Schedulers.single().schedule({
                        // Checks running again because stop may have been called during the wait.
                        if (running.get()) {
                            resumeEventStreamProcessing(eventChannel)
                        }
                    }, properties.subscription.retryInterval.toMillis(), TimeUnit.MILLISECONDS)
                })
    }

    @Suppress("UNCHECKED_CAST")
    private fun processEvent(
        eventWithToken: EventWithToken,
        eventChannel: EventChannel,
        eventStream: EventStream
    ) {
        try {
            // Matches on the class name that event() writes as the payload type, so the registered
            // class must have that same binary name.
            val eventClass = registeredType(eventWithToken.event.payload.type)
            if (eventClass != null) {
                val event = objectMapper.readValue(
                    eventWithToken.event.payload.data.toByteArray(),
                    eventClass
                )
                // Dispatches by the runtime class of the deserialized object; a class with
                // consumers in both maps gets both calls, the plain consumer first.
                eventDataConsumers[event::class.java]?.accept(event)
                eventWithTokenConsumers[event::class.java]?.invoke(eventWithToken, event)
            } else {
                // For an unregistered type this only checks that the class can be loaded without
                // initializing it; a loadable type is skipped, a missing one goes to the catch
                // below.
                Class.forName(eventWithToken.event.payload.type, false, AxonServerEventHandler::class.java.classLoader)
            }
            // Completes the publish call that appended this event, if this handler appended it;
            // this runs even when no consumer is registered.
            pendingEvents.remove(eventWithToken.event.messageIdentifier)?.success()
            checkCaughtUp(eventChannel, eventWithToken.token)
        } catch (classNotFound: ClassNotFoundException) {
            logger.debug("class {} not found", eventWithToken.event.payload.type)
            // Asks the server to stop sending this type and revision on this stream, since no
            // class is there to deserialize it.
            eventStream.excludePayloadType(
                eventWithToken.event.payload.type,
                eventWithToken.event.payload.revision
            )
        } catch (ex: Exception) {
            logger.warn("processing failed: {}", ex.message)
        }
        // Progress is saved for each event, whether handled, skipped or failed, and blocks the
        // stream thread until written; on a database outage the token is not advanced, so a later
        // resume starts from the earlier token.
        try {
            progressMonitorRepository
                .save(ProgressMonitor(SYNAPSE, eventWithToken.token, isNew = !progressStored.get()))
                .block()
            progressStored.set(true)
            this.nextToken.set(eventWithToken.token)
        } catch (e: DataAccessResourceFailureException) {
            logger.warn(e.message)
        }
    }

    /**
     * Disposes both subscriptions and disconnects; the cleared running flag stops any scheduled
     * retry from reopening the stream.
     */
    override fun stop() {
        if (!running.getAndSet(false)) {
            return
        }
        initialSubscription?.dispose()
        processingSubscription?.dispose()
        synapseConnection.disconnect()
    }

    override fun isRunning(): Boolean = running.get()

    fun publish(
        data: Any,
        aggregateId: String? = null,
        aggregateType: String? = null,
        aggregateSequenceNumber: Long? = null
    ): Mono<Void> {
        // The Mono completes only when the stream reads this event back, not on the append
        // confirmation; a failed append removes the sink and errors the Mono.
        return Mono.create<Void> {
            val event = event(data, aggregateId, aggregateType, aggregateSequenceNumber)
            pendingEvents[event.messageIdentifier] = it
            synapseConnection.eventChannel().appendEvents(event).exceptionally { ex ->
                pendingEvents.remove(event.messageIdentifier)
                it.error(ex)
                // The default Confirmation only satisfies exceptionally's return type; the error
                // has already gone to the sink.
                Confirmation.getDefaultInstance()
            }
        }.then()
    }

    private fun event(
        data: Any,
        aggregateId: String? = null,
        aggregateType: String? = null,
        aggregateSequenceNumber: Long? = null
    ): Event {
        val builder = Event.newBuilder()
        builder.messageIdentifier = UUID.randomUUID().toString()
        builder.timestamp = Instant.now().toEpochMilli()
        // Aggregate fields are set only when given, since protobuf builder setters reject null.
        if (aggregateId != null)
            builder.aggregateIdentifier = aggregateId
        if (aggregateType != null)
            builder.aggregateType = aggregateType
        if (aggregateSequenceNumber != null)
            builder.aggregateSequenceNumber = aggregateSequenceNumber
        // The type is the class's binary name, which registeredType compares against; the data is
        // the JSON text as UTF-8 bytes.
        builder.payload = SerializedObject.newBuilder()
            .setType(data::class.java.name)
            .setData(ByteString.copyFromUtf8(objectMapper.writeValueAsString(data))).build()
        return builder.build()
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> register(event: Class<T>, consumer: Consumer<T>) {
        eventDataConsumers[event] = consumer as Consumer<Any>
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> register(event: Class<T>, consumer: (EventWithToken, T) -> Unit) {
        eventWithTokenConsumers[event] = consumer as (EventWithToken, Any) -> Unit
    }

    private fun registeredType(typeName: String): Class<*>? =
        eventDataConsumers.keys.firstOrNull { it.name == typeName }
            ?: eventWithTokenConsumers.keys.firstOrNull { it.name == typeName }

    /**
     * Example: lastTokenAtStart 100 and an event with token 100 while the context is at 120 sets
     * lastTokenAtStart to 120, catchUpRuns drops from 5 to 4 and catching up goes on. It ends when
     * a token reaches the refreshed last token, or on the fifth such lag. lastToken.get() blocks
     * the stream thread until the server answers.
     */
    private fun checkCaughtUp(eventChannel: EventChannel, token: Long) {
        if (catchingUp.get() && token >= lastTokenAtStart.get()) {
            lastTokenAtStart.set(eventChannel.lastToken.get())
            if (token >= lastTokenAtStart.get() || catchUpRuns.decrementAndGet() <= 0) {
                catchingUp.set(false)
                publisher.publishEvent(SynapseConfigurationCaughtUpEvent)
            }
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(AxonServerEventHandler::class.java)
    }
}
