// Stand-in for the message server's client library (see README): written from the program's calls.
package io.obrelia.axonserver.connector.query;

import io.obrelia.axonserver.connector.Registration;
import io.obrelia.axonserver.connector.ResultStream;
import io.obrelia.axonserver.grpc.SerializedObject;
import io.obrelia.axonserver.grpc.query.QueryRequest;
import io.obrelia.axonserver.grpc.query.QueryResponse;
import java.util.concurrent.CompletableFuture;

public interface QueryChannel {
    Registration registerQueryHandler(QueryHandler handler, QueryDefinition... queryDefinitions);
    /** The answers of up to NR_OF_RESULTS handlers; one error answer when no handler takes the query. */
    ResultStream<QueryResponse> query(QueryRequest query);
    SubscriptionQueryResult subscriptionQuery(QueryRequest query, SerializedObject updateType,
                                              int bufferSize, int fetchSize);
    CompletableFuture<Void> prepareDisconnect();
}
