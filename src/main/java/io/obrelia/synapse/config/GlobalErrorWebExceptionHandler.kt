/*
 * Turns any exception that reaches the reactive web layer into a JSON error body. Spring asks for
 * a routing function, which sends every request to renderErrorResponse. That method reads the
 * exception and the default error attributes, picks an ErrorCode by exception type and writes
 * "code" and "error" into a copy of the attributes. The response status comes from the chosen
 * ErrorCode, or else from the fallback status.
 */
package io.obrelia.synapse.config

import io.obrelia.synapse.exception.ErrorCode
import io.obrelia.synapse.exception.MessagingException
import io.grpc.StatusRuntimeException
import org.springframework.boot.autoconfigure.web.WebProperties
import org.springframework.boot.autoconfigure.web.reactive.error.AbstractErrorWebExceptionHandler
import org.springframework.boot.web.error.ErrorAttributeOptions
import org.springframework.boot.web.reactive.error.ErrorAttributes
import org.springframework.context.ApplicationContext
import org.springframework.core.annotation.Order
import org.springframework.http.HttpStatus
import org.springframework.http.codec.ServerCodecConfigurer
import org.springframework.stereotype.Component
import org.springframework.validation.FieldError
import org.springframework.web.bind.support.WebExchangeBindException
import org.springframework.web.reactive.function.BodyInserters
import org.springframework.web.reactive.function.server.RequestPredicates
import org.springframework.web.reactive.function.server.RouterFunction
import org.springframework.web.reactive.function.server.RouterFunctions
import org.springframework.web.reactive.function.server.ServerRequest
import org.springframework.web.reactive.function.server.ServerResponse
import org.springframework.web.server.ResponseStatusException
import reactor.core.publisher.Mono

/**
 * Order -2 puts this handler ahead of Spring Boot's default WebFlux error handler, which is
 * registered at -1.
 */
@Component
@Order(-2)
class GlobalErrorWebExceptionHandler(
    globalErrorAttributes: GlobalErrorAttributes?,
    applicationContext: ApplicationContext?,
    serverCodecConfigurer: ServerCodecConfigurer
) : AbstractErrorWebExceptionHandler(globalErrorAttributes, WebProperties.Resources(), applicationContext) {

    /**
     * The base class needs these codecs to write the map as the response body.
     */
    init {
        super.setMessageWriters(serverCodecConfigurer.writers)
        super.setMessageReaders(serverCodecConfigurer.readers)
    }

    /**
     * RequestPredicates.all() matches every request, so every error is rendered the same way.
     */
    override fun getRoutingFunction(errorAttributes: ErrorAttributes): RouterFunction<ServerResponse> {
        return RouterFunctions.route(RequestPredicates.all()) { serverRequest ->
            renderErrorResponse(serverRequest)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : ServerResponse?> renderErrorResponse(serverRequest: ServerRequest): Mono<T> {

        val throwable = getError(serverRequest)

        // The map is copied into a HashMap so that entries can be added or overwritten below.
        val errorPropertiesMap = HashMap(getErrorAttributes(serverRequest, ErrorAttributeOptions.defaults()))
        var errorCode: ErrorCode? = null
        // This is the fallback status, sent only when no ErrorCode supplies a status, as in the
        // ResponseStatusException branch.
        var httpStatus = HttpStatus.BAD_REQUEST
        when (throwable) {
            is WebExchangeBindException -> {
                errorCode = ErrorCode.INVALID_REQUEST
                errorPropertiesMap["code"] = errorCode.code()
                // Each binding error becomes one string; a field error on "name" with message
                // "must not be blank" gives "name: must not be blank".
                errorPropertiesMap["error"] = throwable.allErrors.map {
                    when (it) {
                        is FieldError -> "${it.getField()}: ${it.defaultMessage}"
                        else -> it.defaultMessage
                    }
                }
            }
            is ResponseStatusException -> {
                // errorCode stays null here, so the body's "code" is null and the exception's own
                // status is sent.
                httpStatus = throwable.status
                errorPropertiesMap["error"] = throwable.localizedMessage
            }
            is StatusRuntimeException -> {
                // Only descriptions starting with a bracketed OBRELIA number, such as
                // "[OBRELIA-4002] ...", are passed to infer. All others map to OTHER.
                errorCode =
                    if (throwable.status.description?.matches(Regex("^\\[OBRELIA-\\d+].*")) == true) ErrorCode.infer(
                        throwable.status.description!!
                    ) else ErrorCode.OTHER
                errorPropertiesMap["error"] = throwable.message
            }
            is MessagingException -> {
                errorCode = throwable.errorCode()
                errorPropertiesMap["error"] = throwable.message
            }
            else -> {
                // A null message, or a message that find does not match, falls back to
                // fromException.
                errorCode = throwable.message?.let { ErrorCode.find(it) } ?: ErrorCode.fromException(throwable)
                errorPropertiesMap["error"] = throwable.message
            }
        }
        // This runs for every branch, so "code" is always present in the body, even when it is
        // null.
        errorPropertiesMap["code"] = errorCode?.code()
        // The cast satisfies the generic return type, and the @Suppress annotation covers it.
        return ServerResponse.status(errorCode?.httpStatus() ?: httpStatus.value()).body(BodyInserters.fromValue(errorPropertiesMap)) as Mono<T>
    }
}
