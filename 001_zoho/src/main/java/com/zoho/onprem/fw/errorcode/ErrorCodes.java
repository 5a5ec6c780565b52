/*
 * Factory contract for an error catalog, in which each entry builds checked exceptions of type E
 * or unchecked ones of type R bound to its ErrorCode.
 */
package com.zoho.onprem.fw.errorcode;

import javax.annotation.Nonnull;

public interface ErrorCodes<E extends CommonException, R extends CommonRuntimeException> {
	@Nonnull
	E getError(String msg);

	@Nonnull
	E getError(Throwable cause);

	@Nonnull
	E getError(Throwable cause, String msg);

	@Nonnull
	R getRuntimeError(String msg);

	@Nonnull
	R getRuntimeError(Throwable cause);

	@Nonnull
	R getRuntimeError(Throwable cause, String msg);

	@Nonnull
	ErrorCode getErrorCode();
}
