/*
 * After the bean is initialised, installs a Reactor-wide hook for errors that operators drop. gRPC
 * cancellations are logged at info level, and every other dropped error at error level with its
 * stack trace.
 */
package io.obrelia.synapse

import io.grpc.Status
import io.grpc.StatusRuntimeException
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Component
import reactor.core.publisher.Hooks
import javax.annotation.PostConstruct

@Component
class ReactorGlobalHooks {

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(ReactorGlobalHooks::class.java)
    }

    @PostConstruct
    fun init() {
        Hooks.onErrorDropped {
            // Only the dropped error's cause is checked, so a StatusRuntimeException thrown
            // directly does not match.
            val cause = it.cause
            if (cause is StatusRuntimeException) {
                if(cause.status.code == Status.Code.CANCELLED) {
                    logger.info("AxonServer connection cancelled with the StatusRuntimeException and the code cancelled")
                    return@onErrorDropped
                }
            }
            logger.error("Operator called default onErrorDropped", it)
        }
    }
}
