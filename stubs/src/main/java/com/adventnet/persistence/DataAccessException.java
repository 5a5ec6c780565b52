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

    /** The text of the error: the message, else the cause's message. */
    public String getErrorString() {
        return getMessage() != null ? getMessage() : getCause() == null ? null : getCause().getMessage();
    }
}
