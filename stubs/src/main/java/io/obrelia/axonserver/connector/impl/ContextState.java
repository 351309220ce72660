// Stand-in for the message server's client library (see README): written from the program's calls.
package io.obrelia.axonserver.connector.impl;

import io.grpc.Status;
import io.obrelia.axonserver.connector.ReplyChannel;
import io.obrelia.axonserver.connector.control.ProcessorInstructionHandler;
import io.obrelia.axonserver.connector.query.QueryHandler;
import io.obrelia.axonserver.grpc.ErrorMessage;
import io.obrelia.axonserver.grpc.ProcessingKey;
import io.obrelia.axonserver.grpc.command.Command;
import io.obrelia.axonserver.grpc.command.CommandResponse;
import io.obrelia.axonserver.grpc.control.EventProcessorInfo;
import io.obrelia.axonserver.grpc.event.Confirmation;
import io.obrelia.axonserver.grpc.event.Event;
import io.obrelia.axonserver.grpc.event.EventWithToken;
import io.obrelia.axonserver.grpc.query.QueryRequest;
import io.obrelia.axonserver.grpc.query.QueryResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/** One context of the in-memory server: its command and query routes, event processors and event store. */
class ContextState {
    static final String NO_HANDLER = "OBRELIA-4040";
    static final String HANDLER_FAILED = "OBRELIA-5000";

    private final Map<String, List<Function<Command, CompletableFuture<CommandResponse>>>> commandRoutes = new ConcurrentHashMap<>();
    private final Map<String, List<QueryHandler>> queryRoutes = new ConcurrentHashMap<>();
    final Map<String, Processor> processors = new ConcurrentHashMap<>();
    private final List<EventWithToken> events = new ArrayList<>();
    private final Map<String, List<Event>> aggregates = new HashMap<>();
    private final Map<String, List<Event>> snapshots = new HashMap<>();
    private final Set<StoreEventStream> streams = ConcurrentHashMap.newKeySet();

    /** An event processor as a client registered it. */
    record Processor(Supplier<EventProcessorInfo> info, ProcessorInstructionHandler instructions) {
    }

    /** Adds the route and gives the action that removes it again. */
    static <T> Runnable route(Map<String, List<T>> routes, String name, T handler) {
        routes.computeIfAbsent(name, key -> new CopyOnWriteArrayList<>()).add(handler);
        return () -> routes.get(name).remove(handler);
    }

    Runnable addCommandHandler(String name, Function<Command, CompletableFuture<CommandResponse>> handler) {
        return route(commandRoutes, name, handler);
    }

    Runnable addQueryHandler(String name, QueryHandler handler) {
        return route(queryRoutes, name, handler);
    }

    /** Among several handlers of a command, the routing key picks one, so equal keys reach the same handler. */
    CompletableFuture<CommandResponse> dispatch(Command command) {
        List<Function<Command, CompletableFuture<CommandResponse>>> handlers =
                new ArrayList<>(commandRoutes.getOrDefault(command.getName(), List.of()));
        if (handlers.isEmpty()) {
            return CompletableFuture.completedFuture(commandError(command, NO_HANDLER, "No handler for command: " + command.getName()));
        }
        String routingKey = command.getProcessingInstructionsList().stream()
                .filter(instruction -> instruction.getKey() == ProcessingKey.ROUTING_KEY)
                .map(instruction -> instruction.getValue().getTextValue())
                .findFirst().orElse(command.getMessageIdentifier());
        Function<Command, CompletableFuture<CommandResponse>> handler =
                handlers.get(Math.floorMod(routingKey.hashCode(), handlers.size()));
        return CompletableFuture.supplyAsync(() -> handler.apply(command), InMemoryAxonServer.EXECUTOR)
                .thenCompose(response -> response)
                .exceptionally(e -> commandError(command, HANDLER_FAILED, String.valueOf(e.getMessage())));
    }

    private static CommandResponse commandError(Command command, String code, String message) {
        return CommandResponse.newBuilder()
                .setMessageIdentifier(UUID.randomUUID().toString())
                .setRequestIdentifier(command.getMessageIdentifier())
                .setErrorCode(code)
                .setErrorMessage(ErrorMessage.newBuilder().setErrorCode(code).setMessage(message))
                .build();
    }

    /** Sends the query to as many handlers as NR_OF_RESULTS asks (one by default) and ends the stream when all have answered. */
    BufferedResultStream<QueryResponse> query(QueryRequest query) {
        BufferedResultStream<QueryResponse> results = new BufferedResultStream<>();
        List<QueryHandler> handlers = new ArrayList<>(queryRoutes.getOrDefault(query.getQuery(), List.of()));
        if (handlers.isEmpty()) {
            results.add(queryError(query, NO_HANDLER, "No handler for query: " + query.getQuery()));
            results.complete();
            return results;
        }
        long wanted = query.getProcessingInstructionsList().stream()
                .filter(instruction -> instruction.getKey() == ProcessingKey.NR_OF_RESULTS)
                .mapToLong(instruction -> instruction.getValue().getNumberValue())
                .findFirst().orElse(1);
        int count = wanted <= 0 ? handlers.size() : (int) Math.min(wanted, handlers.size());
        int first = Math.floorMod(query.getMessageIdentifier().hashCode(), handlers.size());
        AtomicInteger pending = new AtomicInteger(count);
        for (int i = 0; i < count; i++) {
            QueryHandler handler = handlers.get((first + i) % handlers.size());
            ReplyChannel<QueryResponse> reply = new ReplyChannel<>() {
                private final AtomicBoolean answered = new AtomicBoolean();

                @Override
                public void sendLast(QueryResponse response) {
                    if (!answered.get()) {
                        results.add(response);
                    }
                    complete();
                }

                @Override
                public void complete() {
                    if (!answered.getAndSet(true) && pending.decrementAndGet() == 0) {
                        results.complete();
                    }
                }
            };
            InMemoryAxonServer.EXECUTOR.execute(() -> {
                try {
                    handler.handle(query, reply);
                } catch (RuntimeException e) {
                    reply.sendLast(queryError(query, HANDLER_FAILED, String.valueOf(e.getMessage())));
                }
            });
        }
        return results;
    }

    private static QueryResponse queryError(QueryRequest query, String code, String message) {
        return QueryResponse.newBuilder()
                .setMessageIdentifier(UUID.randomUUID().toString())
                .setRequestIdentifier(query.getMessageIdentifier())
                .setErrorCode(code)
                .setErrorMessage(ErrorMessage.newBuilder().setErrorCode(code).setMessage(message))
                .build();
    }

    /** Appends all events or, when one of them has not its aggregate's next sequence number, none. */
    synchronized CompletableFuture<Confirmation> append(Event... appended) {
        Map<String, Long> next = new HashMap<>();
        for (Event event : appended) {
            String aggregate = event.getAggregateIdentifier();
            if (aggregate.isEmpty()) {
                continue;
            }
            long expected = next.computeIfAbsent(aggregate, id -> highestSequence(id) + 1);
            if (event.getAggregateSequenceNumber() != expected) {
                return CompletableFuture.failedFuture(Status.FAILED_PRECONDITION
                        .withDescription("Invalid sequence number " + event.getAggregateSequenceNumber()
                                + " for aggregate " + aggregate + ", expected " + expected)
                        .asRuntimeException());
            }
            next.put(aggregate, expected + 1);
        }
        for (Event event : appended) {
            EventWithToken stored = EventWithToken.newBuilder().setToken(events.size()).setEvent(event).build();
            events.add(stored);
            if (!event.getAggregateIdentifier().isEmpty()) {
                aggregates.computeIfAbsent(event.getAggregateIdentifier(), id -> new ArrayList<>()).add(event);
            }
            streams.forEach(stream -> stream.add(stored));
        }
        return CompletableFuture.completedFuture(Confirmation.newBuilder().setSuccess(true).build());
    }

    synchronized CompletableFuture<Confirmation> appendSnapshot(Event snapshot) {
        snapshots.computeIfAbsent(snapshot.getAggregateIdentifier(), id -> new ArrayList<>()).add(snapshot);
        return CompletableFuture.completedFuture(Confirmation.newBuilder().setSuccess(true).build());
    }

    /** A stream of the events after the token, then of each event appended later. */
    synchronized StoreEventStream openStream(long token) {
        StoreEventStream stream = new StoreEventStream() {
            @Override
            protected void closed() {
                streams.remove(this);
            }
        };
        for (long t = Math.max(token + 1, 0); t < events.size(); t++) {
            stream.add(events.get((int) t));
        }
        streams.add(stream);
        return stream;
    }

    synchronized List<Event> aggregate(String aggregateIdentifier, long initialSequence, long maxSequence) {
        return aggregates.getOrDefault(aggregateIdentifier, List.of()).stream()
                .filter(e -> e.getAggregateSequenceNumber() >= initialSequence && e.getAggregateSequenceNumber() <= maxSequence)
                .collect(Collectors.toList());
    }

    synchronized List<Event> snapshots(String aggregateIdentifier, long initialSequence, long maxSequence, int maxResults) {
        return snapshots.getOrDefault(aggregateIdentifier, List.of()).stream()
                .filter(e -> e.getAggregateSequenceNumber() >= initialSequence && e.getAggregateSequenceNumber() <= maxSequence)
                .limit(maxResults)
                .collect(Collectors.toList());
    }

    synchronized long highestSequence(String aggregateIdentifier) {
        List<Event> aggregate = aggregates.getOrDefault(aggregateIdentifier, List.of());
        return aggregate.isEmpty() ? -1 : aggregate.get(aggregate.size() - 1).getAggregateSequenceNumber();
    }

    synchronized long lastToken() {
        return events.size() - 1;
    }

    /** The token before the first event at or after the time. */
    synchronized long tokenAt(long epochMillis) {
        for (EventWithToken event : events) {
            if (event.getEvent().getTimestamp() >= epochMillis) {
                return event.getToken() - 1;
            }
        }
        return lastToken();
    }

    Runnable addProcessor(String name, Processor processor) {
        processors.put(name, processor);
        return () -> processors.remove(name, processor);
    }
}
