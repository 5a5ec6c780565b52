// Stand-in for the outside persistence framework's QueryConstructionException: a query that cannot be built.
package com.adventnet.ds.query;

public class QueryConstructionException extends Exception {

    private static final long serialVersionUID = 1L;

    public QueryConstructionException(String message) {
        super(message);
    }

    public QueryConstructionException(String message, Throwable cause) {
        super(message, cause);
    }
}
