/*
 * Connects stored query subscriptions to Axon Server query handling, forwarding each incoming
 * query to an executor for the subscription's endpoint and sending back the answer. Storage
 * listeners keep registrations in step with subscription adds, updates and deletes, and the
 * storage ready listener registers every enabled subscription at startup. Deleting a context
 * disables that context's enabled subscriptions. Handler registrations are kept per subscription
 * id in one shared Registrations object. Queries run in a coroutine scope on a fixed thread pool;
 * success is timed and failure is counted in the meter registry.
 */
package io.obrelia.synapse.query.handler.impl

import com.google.protobuf.ByteString
import io.obrelia.axonserver.connector.ReplyChannel
import io.obrelia.axonserver.connector.query.QueryChannel
import io.obrelia.axonserver.connector.query.QueryDefinition
import io.obrelia.axonserver.grpc.query.QueryRequest
import io.obrelia.axonserver.grpc.query.QueryResponse
import io.obrelia.synapse.AxonServerConnectionManager
import io.obrelia.synapse.ClientIdentification
import io.obrelia.synapse.METRIC_QUERIES_COMPLETED
import io.obrelia.synapse.METRIC_QUERIES_FAILED
import io.obrelia.synapse.METRIC_TAG_ENDPOINT
import io.obrelia.synapse.METRIC_TAG_ERROR_CODE
import io.obrelia.synapse.METRIC_TAG_QUERY_NAME
import io.obrelia.synapse.QueryExecutorFactory
import io.obrelia.synapse.command.handler.contextDeletedErrorMessage
import io.obrelia.synapse.security.authenticationReadErrorMessage
import io.obrelia.synapse.subscribeAnd
import io.obrelia.synapse.axonserver.AxonServerContextController
import io.obrelia.synapse.axonserver.ContextUpdate
import io.obrelia.synapse.base.QuerySubscription
import io.obrelia.synapse.connector.Registrations
import io.obrelia.synapse.exception.ErrorCode
import io.obrelia.synapse.query.handler.QueryExecutor
import io.obrelia.synapse.security.AuthenticationStorageHelper
import io.obrelia.synapse.security.MaybeAuthenticatedSubscription
import io.obrelia.synapse.storage.QuerySubscriptionStorage
import io.obrelia.synapse.storage.QuerySubscriptionUpdate
import io.obrelia.synapse.storage.UpdateType
import io.obrelia.synapse.utils.deriveContentType
import io.obrelia.synapse.utils.grpcErrorMessage
import io.obrelia.synapse.utils.grpcQueryResponse
import io.obrelia.synapse.utils.grpcSerializedObject
import io.obrelia.synapse.utils.mapMetaData
import io.obrelia.synapse.utils.metadataTextValue
import io.micrometer.core.instrument.MeterRegistry
import java.time.Duration
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.function.Function
import javax.annotation.PreDestroy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.SmartLifecycle
import org.springframework.stereotype.Component
import reactor.core.scheduler.Schedulers

@Component
class QueryHandlerService(
    private val queryChannelProvider: Function<ClientIdentification, QueryChannel>,
    private val queryExecutorFactory: QueryExecutorFactory,
    private val querySubscriptionStorage: QuerySubscriptionStorage,
    internal val meterRegistry: MeterRegistry,
    axonServerContextController: AxonServerContextController,
    @Value("\${query.handler.threads:4}") private val dispatcherThreadCount: Int,
    private val authenticationStorageHelper: AuthenticationStorageHelper


) : SmartLifecycle {
    /**
     * Spring autowires this constructor; it builds the channel provider function from the
     * connection manager and passes everything else unchanged to the primary constructor.
     */
    @Autowired
    constructor(
        connectionManager: AxonServerConnectionManager,
        subscriptionStorage: QuerySubscriptionStorage,
        queryExecutorFactory: QueryExecutorFactory,
        meterRegistry: MeterRegistry,
        axonServerContextController: AxonServerContextController,
        @Value("\${query.handler.threads:4}") dispatcherThreadCount: Int,
        authenticationStorageHelper: AuthenticationStorageHelper

    ) : this(
        Function { clientIdentification -> connectionManager.queryChannel(clientIdentification) },
        queryExecutorFactory,
        subscriptionStorage,
        meterRegistry,
        axonServerContextController,
        dispatcherThreadCount,
        authenticationStorageHelper
    )
    /**
     * Holds the handler registrations per subscription id: startQueryHandler adds them, replace
     * and DELETE updates cancel one id, and stop cancels them all.
     */
    private val registrations = Registrations()
    private val logger = LoggerFactory.getLogger(QueryHandlerService::class.java)
    /**
     * Pool size comes from query.handler.threads, default 4, and bounds how many queries execute
     * at once across all subscriptions.
     */
    private val queryHandlerCoroutineDispatcher =
        Executors.newFixedThreadPool(dispatcherThreadCount).asCoroutineDispatcher()
    /**
     * stop cancels this scope, and cancelling it also cancels query coroutines that are still
     * running.
     */
    private val coroutineScope = CoroutineScope(queryHandlerCoroutineDispatcher)

    /**
     * The pool's threads are no daemons, so the pool is shut down when the service is destroyed.
     */
    @PreDestroy
    fun destroy() = queryHandlerCoroutineDispatcher.close()


    /**
     * The listeners are attached during construction, not in start, so storage and context events
     * are handled from the moment the bean exists; handlers for existing subscriptions are started
     * only when storage reports it is ready.
     */
    init {
        querySubscriptionStorage.registerListener(::subscriptionUpdated)
        axonServerContextController.registerListener(::contextUpdated)
        querySubscriptionStorage.registerReadyListener {
            startHandlers()
        }
    }

    /**
     * Registers each enabled stored subscription; an error from the stream is logged.
     */
    internal fun startHandlers() {
        querySubscriptionStorage.findAll()
            .filter(QuerySubscription::enabled)
            .subscribeAnd( {
                register(it)
            }, {
                logger.error(it.message, it)
            })
    }

    /**
     * Only deletions are handled; each enabled subscription of the deleted context is disabled
     * with contextDeletedErrorMessage.
     */
    private fun contextUpdated(contextUpdate: ContextUpdate) {
        if (contextUpdate.isDelete) {
            querySubscriptionStorage.findByContext(contextUpdate.context())
                .filter(QuerySubscription::enabled)
                .flatMap {
                    querySubscriptionStorage.disable(it.id(), contextDeletedErrorMessage)
                }
                .subscribeAnd (onError = {
                    it.printStackTrace()
                })
        }
    }

    /**
     * ADD registers and UPDATE replaces the new subscription, while DELETE cancels the
     * registrations stored under the old subscription's id; an update with a null subscription is
     * ignored.
     */
    private fun subscriptionUpdated(querySubscriptionUpdate: QuerySubscriptionUpdate) {
        when (querySubscriptionUpdate.type()) {
            UpdateType.ADD -> querySubscriptionUpdate.subscription()?.let {
                register(it)
            }

            UpdateType.UPDATE -> querySubscriptionUpdate.subscription()?.let {
                replace(it)
            }

            UpdateType.DELETE -> querySubscriptionUpdate.oldSubscription()?.apply {
                // The cancellation is subscribed on the bounded elastic scheduler, so its work
                // does not run on the thread that delivered the storage event.
                registrations.cancel(id()).subscribeOn(Schedulers.boundedElastic()).subscribe()
            }
        }
    }

    /**
     * If the updated subscription is disabled, register returns at once, so an update that
     * disables a subscription just removes its handlers.
     */
    private fun replace(subscription: QuerySubscription) {
        // Registers again only once the old registration has been cancelled
        registrations.cancel(subscription.id())
            .subscribeOn(Schedulers.boundedElastic())
            .subscribeAnd(onError = {
                logger.warn("Error cancelling query subscription {}", subscription.id(), it)
            }) {
                register(subscription)
            }
    }

    /**
     * On successful authentication retrieval the handlers are started; on failure the subscription
     * is disabled with authenticationReadErrorMessage and the error is logged.
     */
    private fun register(subscription: QuerySubscription) {
        if (!subscription.enabled()) return
        authenticationStorageHelper.retrieveAuthentication(subscription)
            .subscribeAnd ({
                startQueryHandler(it)
            }, {
                querySubscriptionStorage.disable(subscription.id(), authenticationReadErrorMessage).subscribe()
                logger.error(it.message, it)
            }, {
                logger.info("Started command handler")
            })
    }

    /**
     * The channel is chosen by context, client id and component name, with the Axon Server token
     * when server authentication exists, or null otherwise. One executor is made per subscription,
     * and every query name shares it.
     */
    private fun startQueryHandler(maybeAuthenticatedSubscription: MaybeAuthenticatedSubscription<QuerySubscription>) {
        val subscription = maybeAuthenticatedSubscription.subscription
        val queryChannel = queryChannelProvider.apply(
            ClientIdentification(
                subscription.context(),
                subscription.clientId(),
                subscription.componentName(),
                maybeAuthenticatedSubscription.serverAuthentication?.axonServerToken
            )
        )
        val executor = queryExecutorFactory.create(subscription.endpoint(), maybeAuthenticatedSubscription.clientAuthentication)
        // Each name in the subscription gets its own handler registration, and the set of these is
        // stored under the subscription id.
        val handlers = subscription.names().map { queryName ->
            queryChannel.registerQueryHandler(
                { query, responseHandler -> handleQuery(query, executor, responseHandler) },
                QueryDefinition(queryName, "")
            )
        }.toSet()
        registrations.put(subscription.id(), handlers)
    }

    /**
     * Returns at once and answers later from the coroutine; start is read before launch, so the
     * recorded time includes time spent waiting for a pool thread.
     */
    private fun handleQuery(
        query: QueryRequest,
        executor: QueryExecutor,
        responseHandler: ReplyChannel<QueryResponse>,
    ) {

        val start = System.currentTimeMillis()
        coroutineScope.launch {
            try {
                // The gRPC request is wrapped in the handler-level QueryRequest interface before
                // the executor sees it.
                val response = executor(GrpcWrappedQuery(query))
                // Without a response the reply ends empty, and the caller gets no result.
                if (response == null) responseHandler.complete() else responseHandler.sendLast(map(response, query))
                meterRegistry.timer(
                    METRIC_QUERIES_COMPLETED,
                    METRIC_TAG_QUERY_NAME, query.query, METRIC_TAG_ENDPOINT, executor.toString()
                )
                    .record(System.currentTimeMillis() - start, TimeUnit.MILLISECONDS)
            } catch (e: Exception) {
                // The exception is mapped to an ErrorCode; a null exception message falls back to
                // the exception's toString.
                val errorCode =  ErrorCode.fromException(e)
                responseHandler.sendLast(mapError(query, errorCode, e.message ?: e.toString()))
                // Failures are counted, not timed, with the error code as an extra tag beside
                // query name and endpoint.
                meterRegistry.counter(
                    METRIC_QUERIES_FAILED,
                    METRIC_TAG_QUERY_NAME, query.query, METRIC_TAG_ENDPOINT, executor.toString(), METRIC_TAG_ERROR_CODE, errorCode.code()
                )
                    .increment()
            }
        }
    }

    /**
     * Builds an error reply: requestIdentifier ties it to the query, messageIdentifier is a fresh
     * random UUID, and the same error code goes on the response and on its error message.
     */
    internal fun mapError(query: QueryRequest, error: ErrorCode, message: String): QueryResponse {
        return grpcQueryResponse {
            requestIdentifier = query.messageIdentifier
            messageIdentifier = UUID.randomUUID().toString()
            errorCode = error.code()
            errorMessage = grpcErrorMessage {
                errorCode = error.code()
                this.message = message
            }
        }
    }

    /**
     * The payload bytes are copied into a ByteString, and a null revision becomes an empty string.
     * Content-Type is put before the response metadata, so a Content-Type key in metaData replaces
     * the derived value, because a protobuf map put overwrites the existing key.
     */
    internal fun map(response: io.obrelia.synapse.query.handler.QueryResponse, query: QueryRequest): QueryResponse {
        return grpcQueryResponse {
            payload = grpcSerializedObject {
                data = ByteString.copyFrom(response.payloadData())
                type = response.payloadType()
                revision = response.payloadRevision() ?: ""
            }
            requestIdentifier = query.messageIdentifier
            messageIdentifier = response.id()
            putMetaData("Content-Type", metadataTextValue(response.contentType()))
            response.metaData().forEach { (key, value) ->
                putMetaData(key, metadataTextValue(value))
            }
        }
    }

    /**
     * Volatile because lifecycle calls and isRunning may come from different threads.
     */
    @Volatile
    private var running = false
    /**
     * Only sets the flag; handlers are started by the storage ready listener, not here.
     */
    override fun start() {
        running = true
    }

    /**
     * Waits at most one second for all registrations to be cancelled; a timeout or error is logged
     * and stop still cancels the scope and clears the flag.
     */
    override fun stop() {
        try {
            registrations.cancelAll().block(Duration.ofSeconds(1))
        } catch (e: Exception) {
            logger.warn("Failed to cancel query subscriptions", e)
        }
        coroutineScope.cancel()
        running = false
    }

    override fun isRunning() = running


    /**
     * Read-only view of a gRPC QueryRequest as the executor-facing request type, reading each
     * value from the wrapped message on every call.
     */
    private class GrpcWrappedQuery(private val query: QueryRequest) : io.obrelia.synapse.query.handler.QueryRequest {
        override fun payloadData(): ByteArray {
            return query.payload.data.toByteArray()
        }

        override fun payloadType(): String {
            return query.payload.type
        }

        /**
         * A blank revision, empty or whitespace only, is reported as null, the reverse of map,
         * which turns a null revision into an empty string.
         */
        override fun payloadRevision(): String? {
            val revision = query.payload.revision
            return if (revision.isBlank()) null else revision
        }

        override fun queryName(): String {
            return query.query
        }

        /**
         * Content type is derived from the request metadata together with the payload bytes.
         */
        override fun contentType(): String {
            return deriveContentType(query.metaDataMap, query.payload.data)
        }

        override fun id(): String {
            return query.messageIdentifier
        }

        /**
         * Metadata values are converted to plain strings by mapMetaData.
         */
        override fun metaData(): Map<String, String> {
            return mapMetaData(query.metaDataMap)
        }
    }
}
