/*
 * Turns persistence failures from node saves into PC error codes. handleException rethrows a
 * CommonException as it is. A DataAccessException with ER_DUP_ENTRY becomes a name error or a
 * host/port error, chosen by which unique key its message names. Every other exception, including
 * a duplicate on any other key, goes to the handleEx hook. The hook does nothing in this class, so
 * such exceptions return without being thrown unless a subclass overrides it.
 */
package com.zoho.onprem.fw.pc.common.component.config;

import com.adventnet.persistence.DataAccessException;
import com.zoho.onprem.fw.entity.error.DefaultExceptionHandler;
import com.zoho.onprem.fw.errorcode.CommonException;
import com.zoho.onprem.fw.functions.ThrowableConsumer;
import com.zoho.onprem.fw.pc.common.errorcode.impl.PCCommonErrorCodes;
import com.zoho.onprem.fw.util.factory.InstanceFactory;

public class NodeExceptionHandler extends DefaultExceptionHandler {

	protected final void handleException(final Exception exception) throws Exception {
		// The message is read once here so that the lambda below can test which unique key was
		// violated.
		final String exceptionMsg = exception.getMessage();
		if (exception instanceof CommonException) {
			throw exception;
		}
		handleIfDAException(exception, daException -> {
			if (daException.getErrorString().equals("ER_DUP_ENTRY")) {
				// The unique-key name is found by a substring match on the message text, not by a
				// structured field.
				if (exceptionMsg.contains("pcnode_uk1")) {
					throw PCCommonErrorCodes.NODE_ALREADY_EXISTS_WITH_THE_GIVEN_NAME.getError("Node already exists with the name");
				}
				if (exceptionMsg.contains("pcnodeconnectiondetails_uk1")) {
					throw PCCommonErrorCodes.NODE_IS_ALREADY_CONFIGURED_WTH_THE_GIVEN_HOST_AND_PORT.getError("Node is already configured");
				}
			}
		});
		handleEx(exception);
	}

	protected final void handleIfDAException(final Exception exception, final ThrowableConsumer<DataAccessException> handler) throws Exception{
		if (exception instanceof DataAccessException) {
			// The instanceof check above guarantees the narrowing cast succeeds.
			handler.accept(InstanceFactory.typecastAndGet(DataAccessException.class, exception));
		}
	}

	/**
	 * Subclass hook for exceptions not mapped above; by default it returns normally.
	 */
	protected void handleEx(Exception exception) throws Exception {}

}
