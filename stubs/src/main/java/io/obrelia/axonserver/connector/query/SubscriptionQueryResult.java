// Stand-in for the message server's client library (see README): written from the program's calls.
package io.obrelia.axonserver.connector.query;

import io.obrelia.axonserver.grpc.query.QueryResponse;
import java.util.concurrent.CompletableFuture;

/** The initial answer of a subscription query. */
public interface SubscriptionQueryResult {
    CompletableFuture<QueryResponse> initialResult();
}
