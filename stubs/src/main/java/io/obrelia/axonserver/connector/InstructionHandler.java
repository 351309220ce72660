// Stand-in for the message server's client library (see README): written from the program's calls.
package io.obrelia.axonserver.connector;

/** Handles an instruction sent by the server. */
public interface InstructionHandler<I, O> {
    void handle(I instruction, ReplyChannel<O> replyChannel);
}
