/*
 * Checked exception that carries an ErrorCode and folds the code, its text and any detail message
 * into getMessage.
 */
package com.zoho.onprem.fw.errorcode;

import javax.annotation.Nonnull;

public class CommonException extends Exception implements EFWException {
	private final ErrorCode errorCode;

	public CommonException(@Nonnull ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * Throwable's cause-only constructor sets the detail message to the cause's toString when the
	 * cause is not null, so getMessage then shows a Caused By line.
	 */
	public CommonException(@Nonnull ErrorCode errorCode, @Nonnull Throwable throwable) {
		super(throwable);
		this.errorCode = errorCode;
	}

	public CommonException(@Nonnull ErrorCode errorCode, @Nonnull String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public CommonException(@Nonnull ErrorCode errorCode, @Nonnull String message, @Nonnull Throwable throwable) {
		super(message, throwable);
		this.errorCode = errorCode;
	}

	@Override
	public final ErrorCode getErrorCode() {
		return errorCode;
	}

	@Override
	public String getMessage() {
		// Builds "[code] text", adding a Caused By line only when a detail message exists. For
		// example, DUPLICATE_REQUEST_KEY_MISMATCH with message "x" gives "[COM3002]
		// DUPLICATE_REQUEST_KEY_MISMATCH" followed by a new line and "Caused By: x".
		String errorCode = getErrorCode().getErrorCode();
		String errorMessage = getErrorCode().getMessage();
		String additionalInfo = "";

		if (super.getMessage() != null) {
			additionalInfo = "\nCaused By: " + super.getMessage();
		}

		return String.format("[%s] %s%s", errorCode, errorMessage, additionalInfo);
	}
}
