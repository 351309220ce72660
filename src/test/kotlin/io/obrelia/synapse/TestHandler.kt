package io.obrelia.synapse

import io.netty.handler.codec.http.HttpHeaders
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.ssl.SslContext
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import reactor.core.publisher.Mono
import reactor.netty.DisposableServer
import reactor.netty.http.server.HttpServer
import reactor.netty.resources.LoopResources

/**
 * Plays the HTTP application that Synapse calls: it records every request and answers with 200
 * and an echo of the path and body, or as answer() sets for a path. With an SSL context it serves
 * HTTPS.
 */
class TestHandler(private val ssl: SslContext? = null) : AutoCloseable {
    class Received(val path: String, val headers: HttpHeaders, val body: String)

    /**
     * One queue per path, so next and count see only requests to that path.
     */
    private val received = ConcurrentHashMap<String, LinkedBlockingQueue<Received>>()
    private val answers = ConcurrentHashMap<String, (Received) -> Pair<Int, String>>()
    /** Its own event loops, which outlive the Synapse applications that a test starts and stops. */
    private val loops = LoopResources.create("test-handler")
    private val server: DisposableServer = HttpServer.create().runOn(loops).port(0)
        .let { server -> ssl?.let { server.secure { spec -> spec.sslContext(it) } } ?: server }.handle { request, response ->
        request.receive().aggregate().asString().defaultIfEmpty("").flatMap { body ->
            val call = Received(request.uri(), request.requestHeaders(), body)
            // Keyed by request.uri(), which includes any query string, so answer() and next() must
            // use the same text.
            queue(call.path).add(call)
            // quote escapes backslashes before quotes, so a"b becomes "a\"b" in the echo.
            val (status, answer) = answers[call.path]?.invoke(call) ?: (200 to """{"path":"${call.path}","body":${quote(body)}}""")
            response.status(HttpResponseStatus.valueOf(status)).header("Content-Type", "application/json")
                .sendString(Mono.just(answer)).then()
        }
    }.bindNow()

    fun url(path: String) = "${if (ssl == null) "http" else "https"}://localhost:${server.port()}$path"

    fun answer(path: String, answer: (Received) -> Pair<Int, String>) {
        answers[path] = answer
    }

    /** The next request to the path, waiting up to ten seconds. */
    fun next(path: String): Received = queue(path).poll(10, TimeUnit.SECONDS) ?: error("No request to $path")

    /**
     * Does not wait. It counts requests that next() has not taken yet, since next() removes them.
     */
    fun count(path: String) = queue(path).size

    private fun queue(path: String) = received.computeIfAbsent(path) { LinkedBlockingQueue() }

    override fun close() {
        // The server is disposed before its event loops, so no request lands on disposed loops.
        server.disposeNow()
        loops.dispose()
    }

    companion object {
        fun quote(text: String) = "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    }
}
