package com.zoho.onprem.fw.entity.bulk;

import javax.annotation.Nonnull;

/**
 * Functional interface for handling errors that occur during bulk operations.
 *
 * <p>Implementations of this interface define how errors should be processed
 * during batch processing operations. This allows for customizable error handling
 * strategies, such as logging, retrying, or propagating exceptions.</p>
 *
 * <p>The framework provides a default implementation that rethrows exceptions.</p>
 */
public interface ErrorHandler {

    /**
     * Default error handler implementation that rethrows any exception it receives.
     */
    ErrorHandler DEFAULT = ex -> {
        // The exception is rethrown as it is, so the batch loop stops at the first failing batch
        // and the original exception leaves executeInBatches. Later batches are not attempted.
        throw ex;
    };

    /**
     * Processes an exception that occurred during a bulk operation.
     *
     * <p>This method is called when an exception occurs during the processing
     * of a batch. Implementations can choose to handle the exception, log it,
     * or rethrow it.</p>
     *
     * @param ex the exception that occurred
     * @throws Exception if the handler decides to rethrow the exception
     */
    void handleError(@Nonnull Exception ex) throws Exception;
}
