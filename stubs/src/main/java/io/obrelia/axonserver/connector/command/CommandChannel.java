// Stand-in for the message server's client library (see README): written from the program's calls.
package io.obrelia.axonserver.connector.command;

import io.obrelia.axonserver.connector.Registration;
import io.obrelia.axonserver.grpc.command.Command;
import io.obrelia.axonserver.grpc.command.CommandResponse;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

public interface CommandChannel {
    Registration registerCommandHandler(Function<Command, CompletableFuture<CommandResponse>> handler,
                                        int loadFactor, String... commandNames);
    /** Always completes normally; a failure comes back as a response with an error code. */
    CompletableFuture<CommandResponse> sendCommand(Command command);
    CompletableFuture<Void> prepareDisconnect();
}
