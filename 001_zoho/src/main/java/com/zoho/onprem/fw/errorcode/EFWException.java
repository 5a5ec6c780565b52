/*
 * Common view over the checked and unchecked framework exceptions that exposes their error code.
 */
package com.zoho.onprem.fw.errorcode;

public interface EFWException {
	ErrorCode getErrorCode();

	String getMessage();
}
