// Stand-in for the message server's client library (see README): written from the program's calls.
package io.obrelia.axonserver.connector.admin;

import io.obrelia.axonserver.connector.ResultStream;
import io.obrelia.axonserver.grpc.admin.ApplicationRoles;
import io.obrelia.axonserver.grpc.admin.ContextOverview;
import io.obrelia.axonserver.grpc.admin.ContextUpdate;
import io.obrelia.axonserver.grpc.admin.NodeOverview;
import io.obrelia.axonserver.grpc.admin.UserRoles;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface AdminChannel {
    CompletableFuture<List<ContextOverview>> getAllContexts();
    /** Stays open and tells of each context created or deleted from now on. */
    ResultStream<ContextUpdate> subscribeToContextUpdates();
    CompletableFuture<List<NodeOverview>> getAllNodes();
    CompletableFuture<ApplicationRoles> authenticateToken(String token);
    CompletableFuture<UserRoles> authenticateUser(String username, String password);
}
