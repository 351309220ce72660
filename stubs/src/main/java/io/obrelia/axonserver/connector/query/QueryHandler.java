// Stand-in for the message server's client library (see README): written from the program's calls.
package io.obrelia.axonserver.connector.query;

import io.obrelia.axonserver.connector.ReplyChannel;
import io.obrelia.axonserver.grpc.query.QueryRequest;
import io.obrelia.axonserver.grpc.query.QueryResponse;

public interface QueryHandler {
    void handle(QueryRequest query, ReplyChannel<QueryResponse> responseHandler);
}
