/*
 * Streams context add and delete notifications from AxonServerContextController to HTTP clients as
 * server-sent events, with one listener registered per request.
 */
package io.obrelia.synapse.transport.rest

import io.obrelia.synapse.axonserver.AxonServerContextController
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RestController
import reactor.core.publisher.Flux
import reactor.core.publisher.Sinks

@RestController
class ContextController(private val axonServerContextController: AxonServerContextController) {

    @GetMapping("/v1/contexts", produces = ["text/event-stream"])
    fun contexts(): Flux<ContextUpdateJson> {
        // A new unicast sink for each request buffers updates until its single subscriber consumes
        // them.
        val sink = Sinks.many().unicast().onBackpressureBuffer<ContextUpdateJson>()
        val registration = axonServerContextController.registerListener {
            sink.emitNext(ContextUpdateJson(it.context(), it.isAdd, it.isDelete)) { _, _ -> false }
        }
        // run() on the registration executes when the stream completes, errors or is cancelled.
        return sink.asFlux().doFinally { registration.run() }
    }

}
