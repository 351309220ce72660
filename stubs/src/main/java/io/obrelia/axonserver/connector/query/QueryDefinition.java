// Stand-in for the message server's client library (see README): written from the program's calls.
package io.obrelia.axonserver.connector.query;

public class QueryDefinition {
    private final String queryName;

    /** The in-memory server routes by name only, so the result type is not kept. */
    public QueryDefinition(String queryName, String resultType) {
        this.queryName = queryName;
    }

    public String getQueryName() {
        return queryName;
    }
}
