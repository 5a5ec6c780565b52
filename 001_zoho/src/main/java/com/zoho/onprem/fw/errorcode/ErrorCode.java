/*
 * Contract for an error's text and its rendered code string, for example COM1000.
 */
package com.zoho.onprem.fw.errorcode;

import javax.annotation.Nonnull;

public interface ErrorCode {
	@Nonnull
	String getMessage();

	@Nonnull
	String getErrorCode();
}
