// Stand-in for the message server's client library (see README): written from the program's calls.
package io.obrelia.axonserver.connector.impl;

import io.grpc.ConnectivityState;
import io.obrelia.axonserver.connector.AxonServerConnection;
import io.obrelia.axonserver.connector.InstructionHandler;
import io.obrelia.axonserver.connector.Registration;
import io.obrelia.axonserver.connector.ResultStream;
import io.obrelia.axonserver.connector.admin.AdminChannel;
import io.obrelia.axonserver.connector.command.CommandChannel;
import io.obrelia.axonserver.connector.control.ControlChannel;
import io.obrelia.axonserver.connector.control.ProcessorInstructionHandler;
import io.obrelia.axonserver.connector.event.AggregateEventStream;
import io.obrelia.axonserver.connector.event.AppendEventsTransaction;
import io.obrelia.axonserver.connector.event.EventChannel;
import io.obrelia.axonserver.connector.event.EventStream;
import io.obrelia.axonserver.connector.query.QueryChannel;
import io.obrelia.axonserver.connector.query.QueryDefinition;
import io.obrelia.axonserver.connector.query.QueryHandler;
import io.obrelia.axonserver.connector.query.SubscriptionQueryResult;
import io.obrelia.axonserver.grpc.InstructionAck;
import io.obrelia.axonserver.grpc.SerializedObject;
import io.obrelia.axonserver.grpc.admin.ApplicationRoles;
import io.obrelia.axonserver.grpc.admin.ContextOverview;
import io.obrelia.axonserver.grpc.admin.ContextUpdate;
import io.obrelia.axonserver.grpc.admin.NodeOverview;
import io.obrelia.axonserver.grpc.admin.UserRoles;
import io.obrelia.axonserver.grpc.command.Command;
import io.obrelia.axonserver.grpc.command.CommandResponse;
import io.obrelia.axonserver.grpc.control.EventProcessorInfo;
import io.obrelia.axonserver.grpc.control.PlatformInboundInstruction;
import io.obrelia.axonserver.grpc.control.PlatformOutboundInstruction;
import io.obrelia.axonserver.grpc.event.Confirmation;
import io.obrelia.axonserver.grpc.event.Event;
import io.obrelia.axonserver.grpc.query.QueryRequest;
import io.obrelia.axonserver.grpc.query.QueryResponse;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/** One client's connection to one context; disconnecting removes what the client registered through it. */
public class ContextConnection implements AxonServerConnection {
    private final ContextState context;
    final String componentName;
    final String clientId;
    private final AxonServerManagedChannel managedChannel = new AxonServerManagedChannel();
    private final Set<Runnable> registrations = ConcurrentHashMap.newKeySet();
    private final Set<ResultStream<?>> streams = ConcurrentHashMap.newKeySet();
    private final CommandChannel commandChannel = new Commands();
    private final QueryChannel queryChannel = new Queries();
    private final EventChannel eventChannel = new Events();
    private final ControlChannel controlChannel = new Control();
    private final AdminChannel adminChannel = new Admin();

    ContextConnection(ContextState context, String componentName, String clientId) {
        this.context = context;
        this.componentName = componentName;
        this.clientId = clientId;
    }

    public AxonServerManagedChannel getManagedChannel() {
        return managedChannel;
    }

    @Override
    public boolean isReady() {
        return isConnected();
    }

    @Override
    public boolean isConnected() {
        return managedChannel.getState(false) == ConnectivityState.READY;
    }

    @Override
    public boolean isConnectionFailed() {
        // Always false in this stub, because the in-memory server cannot fail to connect; the
        // library reports true when its connection to the server has failed.
        return false;
    }

    @Override
    public void disconnect() {
        registrations.forEach(Runnable::run);
        registrations.clear();
        streams.forEach(ResultStream::close);
        managedChannel.setState(ConnectivityState.SHUTDOWN);
        InMemoryAxonServer.disconnected(this);
    }

    @Override
    public ControlChannel controlChannel() {
        return controlChannel;
    }

    @Override
    public CommandChannel commandChannel() {
        return commandChannel;
    }

    @Override
    public EventChannel eventChannel() {
        return eventChannel;
    }

    @Override
    public QueryChannel queryChannel() {
        return queryChannel;
    }

    @Override
    public AdminChannel adminChannel() {
        return adminChannel;
    }

    /** Keeps the removal until the client cancels or disconnects. */
    private Registration register(List<Runnable> removals) {
        Runnable removeAll = () -> removals.forEach(Runnable::run);
        registrations.add(removeAll);
        return () -> {
            if (registrations.remove(removeAll)) {
                removeAll.run();
            }
            return CompletableFuture.completedFuture(null);
        };
    }

    private <S extends ResultStream<?>> S track(S stream) {
        streams.add(stream);
        return stream;
    }

    private class Commands implements CommandChannel {
        @Override
        public Registration registerCommandHandler(Function<Command, CompletableFuture<CommandResponse>> handler,
                                                   int loadFactor, String... commandNames) {
            // The load factor is ignored here, while the library passes it to the server, which
            // uses it to weigh how commands are spread over handlers.
            return register(Arrays.stream(commandNames)
                    .map(name -> context.addCommandHandler(name, handler)).collect(Collectors.toList()));
        }

        @Override
        public CompletableFuture<CommandResponse> sendCommand(Command command) {
            return context.dispatch(command);
        }

        @Override
        public CompletableFuture<Void> prepareDisconnect() {
            // Completes at once and leaves every command handler registered, unlike the library,
            // which unsubscribes this channel's handlers to prepare for disconnecting.
            return CompletableFuture.completedFuture(null);
        }
    }

    private class Queries implements QueryChannel {
        @Override
        public Registration registerQueryHandler(QueryHandler handler, QueryDefinition... queryDefinitions) {
            return register(Arrays.stream(queryDefinitions)
                    .map(definition -> context.addQueryHandler(definition.getQueryName(), handler)).collect(Collectors.toList()));
        }

        @Override
        public ResultStream<QueryResponse> query(QueryRequest query) {
            return context.query(query);
        }

        /** The initial answer is that of a plain query; the in-memory server sends no updates. */
        @Override
        public SubscriptionQueryResult subscriptionQuery(QueryRequest query, SerializedObject updateType,
                                                         int bufferSize, int fetchSize) {
            // Update type, buffer size and fetch size are all ignored in this stub.
            ResultStream<QueryResponse> results = context.query(query);
            return () -> CompletableFuture.supplyAsync(() -> {
                try {
                    return results.next();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }, InMemoryAxonServer.EXECUTOR);
        }

        @Override
        public CompletableFuture<Void> prepareDisconnect() {
            // As with commands, this completes at once and leaves the query handlers registered,
            // whereas the library unsubscribes them.
            return CompletableFuture.completedFuture(null);
        }
    }

    private class Events implements EventChannel {
        private final Map<String, ScheduledFuture<?>> scheduled = new ConcurrentHashMap<>();

        @Override
        public CompletableFuture<Confirmation> appendEvents(Event... events) {
            return context.append(events);
        }

        @Override
        public CompletableFuture<Confirmation> appendSnapshot(Event snapshot) {
            return context.appendSnapshot(snapshot);
        }

        @Override
        public AppendEventsTransaction startAppendEventsTransaction() {
            List<Event> pending = new ArrayList<>();
            return new AppendEventsTransaction() {
                @Override
                public AppendEventsTransaction appendEvent(Event event) {
                    pending.add(event);
                    return this;
                }

                @Override
                public CompletableFuture<Confirmation> commit() {
                    return context.append(pending.toArray(new Event[0]));
                }

                @Override
                public void rollback() {
                    pending.clear();
                }
            };
        }

        @Override
        public CompletableFuture<String> scheduleEvent(Instant instant, Event event) {
            String token = UUID.randomUUID().toString();
            long delay = Math.max(0, instant.toEpochMilli() - System.currentTimeMillis());
            scheduled.put(token, InMemoryAxonServer.SCHEDULER.schedule(() -> {
                scheduled.remove(token);
                context.append(event);
            }, delay, TimeUnit.MILLISECONDS));
            return CompletableFuture.completedFuture(token);
        }

        @Override
        public CompletableFuture<String> reschedule(String scheduleToken, Instant instant, Event event) {
            cancelSchedule(scheduleToken);
            return scheduleEvent(instant, event);
        }

        @Override
        public CompletableFuture<InstructionAck> cancelSchedule(String scheduleToken) {
            ScheduledFuture<?> future = scheduled.remove(scheduleToken);
            boolean cancelled = future != null && future.cancel(false);
            return CompletableFuture.completedFuture(InstructionAck.newBuilder().setSuccess(cancelled).build());
        }

        @Override
        public CompletableFuture<Long> findHighestSequence(String aggregateIdentifier) {
            return CompletableFuture.completedFuture(context.highestSequence(aggregateIdentifier));
        }

        @Override
        public CompletableFuture<Long> getFirstToken() {
            // A fixed -1 in this stub, not fetched from the server as the library does.
            return CompletableFuture.completedFuture(-1L);
        }

        @Override
        public CompletableFuture<Long> getLastToken() {
            return CompletableFuture.completedFuture(context.lastToken());
        }

        @Override
        public CompletableFuture<Long> getTokenAt(long epochMillis) {
            return CompletableFuture.completedFuture(context.tokenAt(epochMillis));
        }

        @Override
        public EventStream openStream(long token, int bufferSize, int refillBatch, boolean forceReadFromLeader) {
            // Buffer size, refill batch and the leader flag are ignored here; the library uses the
            // buffer size and refill batch to grant the server permits for flow control.
            return track(context.openStream(token));
        }

        @Override
        public AggregateEventStream openAggregateStream(String aggregateIdentifier) {
            return openAggregateStream(aggregateIdentifier, 0, Long.MAX_VALUE);
        }

        @Override
        public AggregateEventStream openAggregateStream(String aggregateIdentifier, boolean allowSnapshots) {
            // The snapshot flag is ignored, so every event is read from sequence 0; the library,
            // when snapshots are allowed, starts from the latest snapshot.
            return openAggregateStream(aggregateIdentifier);
        }

        @Override
        public AggregateEventStream openAggregateStream(String aggregateIdentifier, long initialSequence, long maxSequence) {
            return new ListAggregateEventStream(context.aggregate(aggregateIdentifier, initialSequence, maxSequence));
        }

        @Override
        public AggregateEventStream loadSnapshots(String aggregateIdentifier, long initialSequence, long maxSequence, int maxResults) {
            return new ListAggregateEventStream(context.snapshots(aggregateIdentifier, initialSequence, maxSequence, maxResults));
        }
    }

    private class Control implements ControlChannel {
        private final Map<PlatformOutboundInstruction.RequestCase,
                InstructionHandler<PlatformOutboundInstruction, PlatformInboundInstruction>> instructionHandlers = new ConcurrentHashMap<>();
        private volatile boolean heartbeat;

        @Override
        public Registration registerEventProcessor(String processorName, Supplier<EventProcessorInfo> infoSupplier,
                                                   ProcessorInstructionHandler instructionHandler) {
            return register(List.of(context.addProcessor(processorName,
                    new ContextState.Processor(infoSupplier, instructionHandler))));
        }

        @Override
        public Registration registerInstructionHandler(PlatformOutboundInstruction.RequestCase requestCase,
                                                       InstructionHandler<PlatformOutboundInstruction, PlatformInboundInstruction> handler) {
            instructionHandlers.put(requestCase, handler);
            return register(List.of(() -> instructionHandlers.remove(requestCase, handler)));
        }

        /** The in-memory server takes the instruction in and answers nothing. */
        @Override
        public CompletableFuture<Void> sendInstruction(PlatformInboundInstruction instruction) {
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void enableHeartbeat(long interval, long timeout, TimeUnit timeUnit) {
            // Only records the flag: no heartbeats are sent and the interval and timeout go
            // unused, whereas the library sends heartbeats and treats missing replies as a broken
            // connection.
            heartbeat = true;
        }

        @Override
        public void disableHeartbeat() {
            heartbeat = false;
        }
    }

    private class Admin implements AdminChannel {
        @Override
        public CompletableFuture<List<ContextOverview>> getAllContexts() {
            return CompletableFuture.completedFuture(InMemoryAxonServer.contextNames().stream()
                    .map(name -> ContextOverview.newBuilder().setName(name).build()).collect(Collectors.toList()));
        }

        @Override
        public ResultStream<ContextUpdate> subscribeToContextUpdates() {
            return track(InMemoryAxonServer.contextUpdates());
        }

        /** The in-memory server is one node. */
        @Override
        public CompletableFuture<List<NodeOverview>> getAllNodes() {
            return CompletableFuture.completedFuture(List.of(NodeOverview.newBuilder().setNodeName("in-memory").build()));
        }

        @Override
        public CompletableFuture<ApplicationRoles> authenticateToken(String token) {
            return InMemoryAxonServer.roles("inmemory.server.tokens", token)
                    .thenApply(roles -> ApplicationRoles.newBuilder().addAllApplicationRole(roles).build());
        }

        @Override
        public CompletableFuture<UserRoles> authenticateUser(String username, String password) {
            return InMemoryAxonServer.roles("inmemory.server.users", username + ":" + password)
                    .thenApply(roles -> UserRoles.newBuilder().addAllUserRoles(roles).build());
        }
    }
}
