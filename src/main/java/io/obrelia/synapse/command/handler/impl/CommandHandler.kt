/*
 * Runs one gRPC command through a CommandExecutor and turns the outcome into a gRPC
 * CommandResponse. handleCommand starts a coroutine on the given dispatcher and takes the lock
 * tied to the command's routing key. It then wraps the command in GrpcWrappedCommand and calls the
 * executor. On success it records a timer and converts the executor's response. On an exception it
 * counts a failure tagged with the derived error code and builds an error response. Both paths set
 * requestIdentifier to the command's messageIdentifier, so each reply can be matched to its
 * request.
 */
package io.obrelia.synapse.command.handler.impl

import com.google.protobuf.ByteString
import io.obrelia.axonserver.grpc.command.Command
import io.obrelia.axonserver.grpc.command.CommandResponse
import io.obrelia.synapse.METRIC_COMMANDS_COMPLETED
import io.obrelia.synapse.METRIC_COMMANDS_FAILED
import io.obrelia.synapse.METRIC_TAG_COMMAND_NAME
import io.obrelia.synapse.METRIC_TAG_ENDPOINT
import io.obrelia.synapse.METRIC_TAG_ERROR_CODE
import io.obrelia.synapse.command.handler.CommandExecutor
import io.obrelia.synapse.exception.ErrorCode
import io.obrelia.synapse.utils.grpcCommandResponse
import io.obrelia.synapse.utils.grpcErrorMessage
import io.obrelia.synapse.utils.grpcSerializedObject
import io.obrelia.synapse.utils.metadataTextValue
import io.obrelia.synapse.utils.routingKey
import io.micrometer.core.instrument.MeterRegistry
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.future

class CommandHandler(
    private val command: Command,
    private val executor: CommandExecutor,
    private val meterRegistry: MeterRegistry,
    private val handlerDispatcher: CoroutineDispatcher,
) {
    /**
     * Returns at once; the future completes with either a success or an error response, since
     * exceptions from the executor are caught.
     */
    fun handleCommand(): CompletableFuture<CommandResponse> {
        return CoroutineScope(handlerDispatcher).future {
            // Taken before the lock is acquired, so the recorded time includes waiting behind
            // earlier commands with the same routing key.
            val start = System.currentTimeMillis()
            // Commands sharing a routing key are handled one at a time
            return@future CommandHandlingMutexes.withLock(command.routingKey()) {
                try {
                    val response = executor.invoke(GrpcWrappedCommand(command))
                    // The executor's toString() serves as the endpoint tag, and only successful
                    // commands feed this timer.
                    meterRegistry.timer(METRIC_COMMANDS_COMPLETED, METRIC_TAG_COMMAND_NAME, command.name, METRIC_TAG_ENDPOINT, executor.toString())
                        .record(System.currentTimeMillis() - start, TimeUnit.MILLISECONDS)
                    toGrpcCommandResponse(response, command.messageIdentifier)
                } catch (e: Exception) {
                    val error = ErrorCode.fromException(e)
                    meterRegistry.counter(
                        METRIC_COMMANDS_FAILED,
                        METRIC_TAG_COMMAND_NAME,
                        command.name,
                        METRIC_TAG_ENDPOINT,
                        executor.toString(),
                        METRIC_TAG_ERROR_CODE,
                        error.code()
                    ).increment()
                    // Falls back to the exception's toString() when it has no message.
                    error.createError(e.message ?: "$e")
                }
            }
        }
    }

    private fun ErrorCode.createError(message: String) = grpcCommandResponse {
        requestIdentifier = command.messageIdentifier
        // Error replies get a fresh random id, while success replies reuse the executor's response
        // id.
        messageIdentifier = UUID.randomUUID().toString()
        errorCode = code()
        errorMessage = grpcErrorMessage {
            errorCode = code()
            this.message = message
        }
    }

    private fun toGrpcCommandResponse(response: io.obrelia.synapse.command.handler.CommandResponse, requestIdentifier: String) =
        grpcCommandResponse {
            // An empty payload leaves the payload field unset, and a null revision becomes an
            // empty string.
            if (response.payloadData().isNotEmpty()) {
                payload = grpcSerializedObject {
                    data = ByteString.copyFrom(response.payloadData())
                    type = response.payloadType()
                    revision = response.payloadRevision() ?: ""
                }
            }
            this.requestIdentifier = requestIdentifier
            messageIdentifier = response.id()
            // Set before the response metadata, so a Content-Type key in metaData replaces this
            // entry.
            putMetaData("Content-Type", metadataTextValue(response.contentType()))
            response.metaData().forEach { (k, v) ->
                putMetaData(k, metadataTextValue(v))
            }
        }
}
