/*
 * Translates persistence failures from server writes into specific ServerErrorCodes errors and
 * rethrows CommonException errors unchanged. A delete of a still-referenced row, a duplicate on
 * the uk2 or uk3 constraints, and a duplicate on uk1 each get their own error. Anything else
 * becomes SERVER_UNKNOWN_ERROR wrapping the original exception, so handleException always ends by
 * throwing.
 */
package com.zoho.onprem.fw.pc.core.components.server;

import com.adventnet.persistence.DataAccessException;
import com.zoho.onprem.fw.entity.error.DefaultExceptionHandler;
import com.zoho.onprem.fw.errorcode.CommonException;
import com.zoho.onprem.fw.pc.core.components.server.errorcode.ServerErrorCodes;
import com.zoho.onprem.fw.util.factory.InstanceFactory;

/**
 * Server API exception handler to handle constraints etc.
 */
class ServerExceptionHandler extends DefaultExceptionHandler {
    private static final ServerExceptionHandler INSTANCE = new ServerExceptionHandler();

    @Override
    protected final void handleException(Exception exception) throws Exception {
        if (exception instanceof CommonException) {
            throw exception;
        }
        if (exception instanceof DataAccessException) {
            DataAccessException daException = InstanceFactory.typecastAndGet(DataAccessException.class, exception);
            String errorStr = daException.getErrorString();
            // ER_ROW_IS_REFERENCED means another table still refers to this server row, and the
            // error thrown attributes that to configured nodes.
            if (errorStr.equals("ER_ROW_IS_REFERENCED")) {
                throw ServerErrorCodes.SERVER_DELETION_FAILED_SINCE_CONFIGURED_WITH_NODES
                        .getError("Can't delete Server since it has nodes configured");
            }
            if (errorStr.equals("ER_DUP_ENTRY")) {
                String exceptionMsg = exception.getMessage();
                // Constraint names are matched as substrings of the exception message, so this
                // relies on the lowercase constraint names appearing in that text.
                if (exceptionMsg.contains("pcservertable_uk3") || exceptionMsg.contains("pcservertable_uk2")) {
                    throw ServerErrorCodes.SERVER_ALREADY_CONFIGURED.getError("Server already configured");
                }
            }

            // Handle all common errors here
            handleCommonErrors(daException);
        }
        // Reached for errors that are not DataAccessException and for DataAccessExceptions that no
        // check above matched, such as a duplicate on a constraint outside uk1 to uk3.
        throw ServerErrorCodes.SERVER_UNKNOWN_ERROR.getError(exception, "Unknown server error");
    }

    private void handleCommonErrors(DataAccessException daException) throws Exception {
        String exceptionMsg = daException.getMessage();
        // Runs for any DataAccessException not already translated, not only duplicates. It returns
        // normally when the message does not name pcservertable_uk1.
        if (exceptionMsg.contains("pcservertable_uk1")) {
            throw ServerErrorCodes.SERVER_NAME_ALREADY_EXISTS.getError("Server name already exists");
        }
    }

    private ServerExceptionHandler() {
    }

    public static ServerExceptionHandler INSTANCE() {
        return INSTANCE;
    }
}
