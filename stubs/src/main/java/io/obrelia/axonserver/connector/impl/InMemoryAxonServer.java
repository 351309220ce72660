// Stand-in for the message server's client library (see README): written from the program's calls.
package io.obrelia.axonserver.connector.impl;

import io.obrelia.axonserver.connector.control.ProcessorInstructionHandler;
import io.grpc.Status;
import io.obrelia.axonserver.grpc.admin.ContextRole;
import io.obrelia.axonserver.grpc.admin.ContextUpdate;
import io.obrelia.axonserver.grpc.admin.ContextUpdateType;
import io.obrelia.axonserver.grpc.control.EventProcessorInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.stream.Collectors;

/**
 * The server itself, in memory and shared by every connection in this JVM: its contexts, each with
 * its handlers, processors and event store. Nothing goes over the network or to disk.
 */
public final class InMemoryAxonServer {
    private static final ThreadFactory DAEMONS = runnable -> {
        Thread thread = new Thread(runnable, "in-memory-server");
        thread.setDaemon(true);
        return thread;
    };
    /** Every callback to the client runs here, never on the client's own thread. */
    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(DAEMONS);
    static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(DAEMONS);

    private static final Map<String, ContextState> CONTEXTS = new ConcurrentHashMap<>();
    private static final Set<BufferedResultStream<ContextUpdate>> UPDATE_STREAMS = ConcurrentHashMap.newKeySet();
    private static final Set<ContextConnection> CONNECTIONS = ConcurrentHashMap.newKeySet();

    static {
        reset();
        InMemoryServerHttp.start(Integer.parseInt(setting("inmemory.server.http.port", "8024")));
    }

    private InMemoryAxonServer() {
    }

    /** The context of that name; a context is created when it is first used. */
    static ContextState context(String name) {
        ContextState existing = CONTEXTS.get(name);
        if (existing != null) {
            return existing;
        }
        ContextState created = new ContextState();
        existing = CONTEXTS.putIfAbsent(name, created);
        if (existing != null) {
            return existing;
        }
        broadcast(name, ContextUpdateType.CREATED);
        return created;
    }

    /** A new connection of the client to the context; the HTTP side tells of each client that comes or goes. */
    public static ContextConnection connect(String context, String componentName, String clientId) {
        ContextConnection connection = new ContextConnection(context(context), componentName, clientId);
        CONNECTIONS.add(connection);
        InMemoryServerHttp.clientsChanged();
        return connection;
    }

    static void disconnected(ContextConnection connection) {
        if (CONNECTIONS.remove(connection)) {
            InMemoryServerHttp.clientsChanged();
        }
    }

    /** The clients with an open connection, each once, as "name" (its client id) and "componentName". */
    static List<Map<String, String>> clients() {
        return CONNECTIONS.stream().map(connection -> Map.of("name", connection.clientId, "componentName", connection.componentName))
                .distinct().collect(Collectors.toList());
    }

    /** Disconnects the client, as the server sees it when the client's process ends. */
    public static void disconnectClient(String clientId) {
        CONNECTIONS.stream().filter(connection -> connection.clientId.equals(clientId)).forEach(ContextConnection::disconnect);
    }

    static List<String> contextNames() {
        return new ArrayList<>(CONTEXTS.keySet());
    }

    static BufferedResultStream<ContextUpdate> contextUpdates() {
        BufferedResultStream<ContextUpdate> stream = new BufferedResultStream<>() {
            @Override
            protected void closed() {
                UPDATE_STREAMS.remove(this);
            }
        };
        UPDATE_STREAMS.add(stream);
        return stream;
    }

    /**
     * The context roles of the token, or of the user ("name:password"), that the setting names, as
     * "token=ROLE@context,ROLE@context;other=...". Without the setting the server cannot check
     * tokens or users: the result fails with UNIMPLEMENTED. An unknown one fails with UNAUTHENTICATED.
     */
    static CompletableFuture<List<ContextRole>> roles(String setting, String key) {
        String accounts = setting(setting, null);
        if (accounts == null) {
            return CompletableFuture.failedFuture(Status.UNIMPLEMENTED.asRuntimeException());
        }
        for (String account : accounts.split(";")) {
            String[] nameAndRoles = account.split("=", 2);
            if (nameAndRoles.length == 2 && nameAndRoles[0].trim().equals(key)) {
                return CompletableFuture.completedFuture(Arrays.stream(nameAndRoles[1].split(",")).map(role -> role.trim().split("@", 2))
                        .map(role -> ContextRole.newBuilder().setRole(role[0]).setContext(role.length > 1 ? role[1] : "").build())
                        .collect(Collectors.toList()));
            }
        }
        return CompletableFuture.failedFuture(Status.UNAUTHENTICATED.asRuntimeException());
    }

    /** The system property of that name, else the environment variable of that name in capitals with underscores. */
    private static String setting(String name, String otherwise) {
        String value = System.getProperty(name, System.getenv(name.toUpperCase().replace('.', '_')));
        return value == null ? otherwise : value;
    }

    /** Deletes a context, as an administrator of the server would. */
    public static void deleteContext(String name) {
        if (CONTEXTS.remove(name) != null) {
            broadcast(name, ContextUpdateType.DELETED);
        }
    }

    /** The information a client gives about its event processor, asked for as the server would; null for an unknown one. */
    public static EventProcessorInfo processorInfo(String context, String processorName) {
        ContextState.Processor processor = context(context).processors.get(processorName);
        return processor == null ? null : CompletableFuture.supplyAsync(() -> processor.info().get(), EXECUTOR).join();
    }

    /** Pauses or starts a client's event processor, as an administrator of the server would. */
    public static CompletableFuture<Void> instructProcessor(String context, String processorName, boolean pause) {
        ProcessorInstructionHandler handler = context(context).processors.get(processorName).instructions();
        return CompletableFuture.supplyAsync(() -> pause ? handler.pauseProcessor() : handler.startProcessor(), EXECUTOR)
                .thenCompose(done -> done);
    }

    /** Forgets all contexts and their contents; the contexts "default" and "_admin" exist from the start. */
    private static void reset() {
        CONTEXTS.clear();
        CONTEXTS.put("default", new ContextState());
        CONTEXTS.put("_admin", new ContextState());
    }

    private static void broadcast(String context, ContextUpdateType type) {
        ContextUpdate update = ContextUpdate.newBuilder().setContext(context).setType(type).build();
        UPDATE_STREAMS.forEach(stream -> stream.add(update));
    }
}
