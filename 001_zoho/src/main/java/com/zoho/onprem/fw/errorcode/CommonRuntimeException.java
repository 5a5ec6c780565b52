/*
 * Unchecked counterpart of CommonException with the same ErrorCode field and message format, for
 * callers that cannot declare checked exceptions.
 */
package com.zoho.onprem.fw.errorcode;

import javax.annotation.Nonnull;

public class CommonRuntimeException extends RuntimeException implements EFWException {

	private final ErrorCode errorCode;

	public CommonRuntimeException(@Nonnull ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * With a non-null cause, the detail message becomes the cause's toString, so getMessage adds a
	 * Caused By line for it.
	 */
	public CommonRuntimeException(@Nonnull ErrorCode errorCode, @Nonnull Throwable throwable) {
		super(throwable);
		this.errorCode = errorCode;
	}

	public CommonRuntimeException(@Nonnull ErrorCode errorCode, @Nonnull String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public CommonRuntimeException(@Nonnull ErrorCode errorCode, @Nonnull String message, @Nonnull Throwable throwable) {
		super(message, throwable);
		this.errorCode = errorCode;
	}

	@Override
	public final ErrorCode getErrorCode() {
		return errorCode;
	}

	@Override
	public String getMessage() {
		// Produces "[code] text" and appends the detail message after "Caused By:" only when one
		// is set; a null message leaves just the bracketed code and text.
		String errorCode = getErrorCode().getErrorCode();
		String errorMessage = getErrorCode().getMessage();
		String additionalInfo = "";

		if (super.getMessage() != null) {
			additionalInfo = "\nCaused By: " + super.getMessage();
		}

		return String.format("[%s] %s%s", errorCode, errorMessage, additionalInfo);
	}
}
