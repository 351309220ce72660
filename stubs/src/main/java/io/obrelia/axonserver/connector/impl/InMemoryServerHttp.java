// Stand-in for the message server's client library (see README): written from the program's calls.
package io.obrelia.axonserver.connector.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import org.slf4j.LoggerFactory;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Sinks;
import reactor.netty.http.server.HttpServer;
import reactor.netty.http.websocket.WebsocketInbound;
import reactor.netty.http.websocket.WebsocketOutbound;
import reactor.netty.resources.LoopResources;

/**
 * The server's HTTP side, served from the in-memory server's state: the list of connected clients,
 * and the platform websocket (STOMP over SockJS) whose topic /topic/cluster tells of each client
 * that connects or disconnects.
 */
final class InMemoryServerHttp {
    private static final String WEBSOCKET = "/axonserver-platform-websocket";
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Set<Session> SESSIONS = ConcurrentHashMap.newKeySet();
    private static final AtomicLong MESSAGE_IDS = new AtomicLong();

    private InMemoryServerHttp() {
    }

    /** Serves on the port on its own event loops; without the port free, the server has no HTTP side. */
    static void start(int port) {
        try {
            HttpServer.create().runOn(LoopResources.create("in-memory-server-http", 1, true)).port(port)
                    .route(routes -> routes
                            .get("/v1/components/clients", (request, response) -> response.header("Content-Type", "application/json")
                                    .sendString(Mono.fromCallable(() -> JSON.writeValueAsString(InMemoryAxonServer.clients()))))
                            .get(WEBSOCKET + "/info", (request, response) -> response.header("Content-Type", "application/json")
                                    .sendString(Mono.just("{\"websocket\":true,\"origins\":[\"*:*\"],\"cookie_needed\":false,\"entropy\":0}")))
                            .ws(WEBSOCKET + "/{server}/{session}/websocket", (in, out) -> new Session().run(in, out)))
                    .bindNow();
        } catch (RuntimeException e) {
            LoggerFactory.getLogger(InMemoryServerHttp.class).warn("The in-memory server has no HTTP side: port {} is not free", port);
        }
    }

    /** Tells every subscriber of /topic/cluster that the connected clients have changed. */
    static void clientsChanged() {
        SESSIONS.forEach(Session::clientsChanged);
    }

    /** One SockJS session over a websocket, carrying STOMP frames. */
    private static final class Session {
        private final Sinks.Many<String> frames = Sinks.many().unicast().onBackpressureBuffer();
        private final List<String> subscriptions = new CopyOnWriteArrayList<>();

        Mono<Void> run(WebsocketInbound in, WebsocketOutbound out) {
            emit("o");
            Mono<Void> receiving = in.receive().asString().doOnNext(this::received)
                    .doFinally(signal -> {
                        SESSIONS.remove(this);
                        synchronized (this) {
                            frames.tryEmitComplete();
                        }
                    }).then();
            return Mono.when(out.sendString(frames.asFlux()).then(), receiving);
        }

        /** A SockJS message: a JSON array of STOMP frames. */
        private void received(String message) {
            try {
                for (String frame : JSON.readValue(message, String[].class)) {
                    String[] lines = frame.split("\n");
                    switch (lines[0]) {
                        case "CONNECT", "STOMP" -> send("CONNECTED\nversion:1.2\nheart-beat:0,0\n\n");
                        case "SUBSCRIBE" -> {
                            for (String line : lines) {
                                if (line.startsWith("id:")) {
                                    subscriptions.add(line.substring(3));
                                }
                            }
                            SESSIONS.add(this);
                        }
                        case "DISCONNECT" -> emit("c[3000,\"Go away!\"]");
                        default -> {
                        }
                    }
                }
            } catch (JsonProcessingException e) {
                emit("c[2011,\"Broken frame\"]");
            }
        }

        void clientsChanged() {
            subscriptions.forEach(id -> send("MESSAGE\ndestination:/topic/cluster\nsubscription:" + id
                    + "\nmessage-id:" + MESSAGE_IDS.incrementAndGet() + "\ncontent-type:text/plain;charset=UTF-8\n\nclients changed"));
        }

        /** Frames come from the client's thread and from any thread that changes the clients. */
        private synchronized void emit(String frame) {
            frames.tryEmitNext(frame);
        }

        private void send(String frame) {
            try {
                emit("a" + JSON.writeValueAsString(List.of(frame + "\u0000")));
            } catch (JsonProcessingException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
