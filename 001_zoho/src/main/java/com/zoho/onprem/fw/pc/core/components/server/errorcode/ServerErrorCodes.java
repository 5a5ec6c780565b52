/*
 * Lists the server component's error codes. Each constant pairs a numeric ID from 1000 up with a
 * description equal to its own name. The constant builds one ServerErrorCode with the "SER"
 * prefix, and getErrorCode hands that same object out on every call.
 */
package com.zoho.onprem.fw.pc.core.components.server.errorcode;

import com.zoho.onprem.fw.pc.common.errorcode.PCErrorCodes;

import javax.annotation.Nonnull;

public enum ServerErrorCodes implements PCErrorCodes {
	
	SERVER_UNKNOWN_ERROR(1000, "SERVER_UNKNOWN_ERROR"),
	SERVER_DELETION_FAILED_SINCE_CONFIGURED_WITH_NODES(1001, "SERVER_DELETION_FAILED_SINCE_CONFIGURED_WITH_NODES"),
	SERVER_NAME_ALREADY_EXISTS(1002, "SERVER_NAME_ALREADY_EXISTS"),
	SERVER_ALREADY_CONFIGURED(1003, "SERVER_ALREADY_CONFIGURED"),
	SERVER_UNABLE_TO_REACH(1004, "SERVER_UNABLE_TO_REACH"),
	SERVER_CANT_DELETE_DEFAULT_SERVER(1005, "SERVER_CANT_DELETE_DEFAULT_SERVER"),
	;
	
	private final ServerErrorCode errorCode;
	
	private ServerErrorCodes(int errorId, String description) {
		// The argument order flips here: the enum takes the ID and then the description, but
		// ServerErrorCode's constructor takes the description first.
		errorCode = new ServerErrorCode(description, errorId);
	}

	@Override
	@Nonnull
	public ServerErrorCode getErrorCode() {
		return errorCode;
	}
}
