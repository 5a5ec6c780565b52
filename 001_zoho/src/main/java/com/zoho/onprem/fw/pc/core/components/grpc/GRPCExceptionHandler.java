package com.zoho.onprem.fw.pc.core.components.grpc;

import com.zoho.onprem.fw.entity.error.DefaultExceptionHandler;

import io.grpc.StatusRuntimeException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Custom exception handler for gRPC
 * This handler is used to ignore specific path-related exceptions
 */
public class GRPCExceptionHandler extends DefaultExceptionHandler {

    private static final Logger LOGGER = Logger.getLogger(GRPCExceptionHandler.class.getName());

    /**
     * Handles gRPC related exceptions
     * Ignores specific exceptions like INVALID_ARGUMENT: Relative path Not found and Invalid source path
     * Throws other exceptions
     *
     * @param exception the exception to handle
     * @throws Exception if the exception is not ignored
     */
    @Override
    protected void handleException(Exception exception) throws Exception {
        // Exceptions caused by a gRPC status are ignored only for the relative-path message. So a
        // gRPC-caused exception saying "Invalid source path" is still rethrown.
        if (exception.getCause() instanceof StatusRuntimeException) {
            if (exception.getMessage().contains("INVALID_ARGUMENT: Relative path Not found")) {
                LOGGER.log(Level.INFO, "[PC] Ignoring GRPC exception since relative path not found");
            } else {
                // Rethrows the original exception unchanged so the caller sees its type and cause.
                throw exception;
            }
        } else if (exception.getMessage() != null && exception.getMessage().contains("Invalid source path")) {
            LOGGER.log(Level.INFO, "[PC] Ignoring GRPC exception since source path not found");
        } else {
            throw exception;
        }
    }

    private GRPCExceptionHandler() {
        // Private constructor to prevent instantiation.
    }

    /**
     * Returns the singleton instance of the GRPCExceptionHandler.
     *
     * @return the singleton instance
     */
    public static GRPCExceptionHandler INSTANCE() {
        // Always returns the one instance, since the constructor is private.
        return GRPCExceptionHandler.INSTANCE;
    }

    /**
     * The singleton instance of the GRPCExceptionHandler.
     */
    private static final GRPCExceptionHandler INSTANCE = new GRPCExceptionHandler();
}
