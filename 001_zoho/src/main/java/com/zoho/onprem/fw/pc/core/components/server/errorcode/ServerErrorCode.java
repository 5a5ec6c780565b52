package com.zoho.onprem.fw.pc.core.components.server.errorcode;

import com.zoho.onprem.fw.errorcode.AbstractErrorCode;

public class ServerErrorCode extends AbstractErrorCode {

	/**
	 * Creates a new error code with the "SER" prefix and the specified error ID and description.
	 * @param errorInfo The description of the error.
	 * @param errorCode The unique error ID that identifies the error.
	 */
	public ServerErrorCode(String errorInfo, int errorCode) {
		super(errorInfo, errorCode, "SER");
	}	
}
