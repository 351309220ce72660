// Stand-in for the message server's client library (see README): written from the program's calls.
package io.obrelia.axonserver.connector;

/** Where a handler sends its reply. */
public interface ReplyChannel<T> {
    /** Sends the reply and ends the conversation. */
    void sendLast(T outboundMessage);

    /** Ends the conversation without a reply. */
    void complete();
}
