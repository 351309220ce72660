// Stand-in for the message server's client library (see README): written from the program's calls.
package io.obrelia.axonserver.connector.control;

import io.obrelia.axonserver.connector.InstructionHandler;
import io.obrelia.axonserver.connector.Registration;
import io.obrelia.axonserver.grpc.control.EventProcessorInfo;
import io.obrelia.axonserver.grpc.control.PlatformInboundInstruction;
import io.obrelia.axonserver.grpc.control.PlatformOutboundInstruction;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public interface ControlChannel {
    Registration registerEventProcessor(String processorName, Supplier<EventProcessorInfo> infoSupplier,
                                        ProcessorInstructionHandler instructionHandler);
    Registration registerInstructionHandler(PlatformOutboundInstruction.RequestCase requestCase,
                                            InstructionHandler<PlatformOutboundInstruction, PlatformInboundInstruction> handler);
    CompletableFuture<Void> sendInstruction(PlatformInboundInstruction instruction);
    void enableHeartbeat(long interval, long timeout, TimeUnit timeUnit);
    void disableHeartbeat();
}
