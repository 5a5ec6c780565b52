// Stand-in for the outside persistence framework's DataAccessException: the checked exception of
// every Persistence and DataObject operation.
package com.adventnet.persistence;

public class DataAccessException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
