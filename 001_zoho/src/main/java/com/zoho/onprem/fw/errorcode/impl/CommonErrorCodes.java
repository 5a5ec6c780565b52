/*
 * Enumerates the framework's shared error codes, each wrapping a CommonErrorCode with the COM
 * prefix, and builds checked or runtime exceptions bound to that code. Ids are grouped by range:
 * 1000s for process errors, 2000s for the CP_ entries, 3000s for requests, 4000s for files, 5000
 * for unknown types and 10000s for error-prefix problems.
 */
package com.zoho.onprem.fw.errorcode.impl;

import com.zoho.onprem.fw.errorcode.CommonException;
import com.zoho.onprem.fw.errorcode.CommonRuntimeException;
import com.zoho.onprem.fw.errorcode.ErrorCodes;

import javax.annotation.Nonnull;

public enum CommonErrorCodes implements ErrorCodes<CommonException, CommonRuntimeException> {
	COMMON_UNKNOWN_ERROR(1000, "COMMON_UNKNOWN_ERROR"),
	PROCESS_TIMEOUT_ERROR(1001, "PROCESS_TIMEOUT_ERROR"),
	PROCESS_ALREADY_CLOSED(1002, "PROCESS_ALREADY_CLOSED"),
	
	CP_PHYSICAL_CONNECTION_CREATION_FAILED(2000, "CP_PHYSICAL_CONNECTION_CREATION_FAILED"),
	CP_CONNECTION_POOL_CREATION_FAILED(2001, "CP_CONNECTION_POOL_CREATION_FAILED"),

	REQUEST_VALIDATION_FAILED(3000, "REQUEST_VALIDATION_FAILED"),
	/**
	 * The info text differs from the constant name, so messages show
	 * REQUEST_INVALID_ACTION_EXCEPTION.
	 */
	REQUEST_INVALID_ACTION(3001, "REQUEST_INVALID_ACTION_EXCEPTION"),
	DUPLICATE_REQUEST_KEY_MISMATCH(3002, "DUPLICATE_REQUEST_KEY_MISMATCH"),
	
	/**
	 * Messages show CONFIG_FILE_READ_FAILED, which is not the constant's own name.
	 */
	FILE_CONFIG_READ_FAILED(4000, "CONFIG_FILE_READ_FAILED"),
	FILE_CONFIG_UPDATE_FAILED(4001, "FILE_CONFIG_UPDATE_FAILED"),
	FILE_OR_FOLDERS_ALREADY_EXIST(4002, "FILE_AND_FOLDERS_ALREADY_EXIST"),
	FILE_ARCHIVE_EXTRACTION_FAILED(4003, "FILE_ARCHIVE_EXTRACTION_FAILED"),
	FILE_ARCHIVE_COMPRESSION_FAILED(4004, "FILE_ARCHIVE_COMPRESSION_FAILED"),
	FILE_CONTENT_CHANGE_FAILED(4005, "FILE_CONTENT_CHANGE_FAILED"),
	FILE_DELETION_FAILED(4006, "FILE_DELETION_FAILED"),

	UNKNOWN_TYPE_ERROR(5000, "UNKNOWN_TYPE_ERROR"),

	ERROR_PREFIX_ALREADY_EXIST(10000, "ERROR_PREFIX_ALREADY_EXIST"),
	ERROR_INVALID_ERROR_PREFIX(10001, "ERROR_INVALID_ERROR_PREFIX");

	private final CommonErrorCode errorCode;

    /**
     * Each constant builds its CommonErrorCode when the enum class initializes, which adds COM to
     * AbstractErrorCode's shared prefix set.
     */
    CommonErrorCodes(int errorId, String errorInfo) {
		this.errorCode = new CommonErrorCode(errorInfo, errorId);

	}

    @Override
	@Nonnull
	public CommonException getError(String msg) {
		// The msg becomes the detail message shown after Caused By, so a null msg yields only
		// "[code] text".
		return new CommonException(errorCode, msg);
	}

	@Override
	@Nonnull
	public CommonException getError(Throwable cause) {
		// With a non-null cause, Throwable derives the detail message from the cause's toString.
		return new CommonException(errorCode, cause);
	}

	@Override
	@Nonnull
	public CommonException getError(Throwable cause, String msg) {
		return new CommonException(errorCode, msg, cause);
	}

	@Override
	@Nonnull
	public CommonRuntimeException getRuntimeError(String msg) {
		return new CommonRuntimeException(errorCode, msg);
	}

	@Override
	@Nonnull
	public CommonRuntimeException getRuntimeError(Throwable cause) {
		return new CommonRuntimeException(errorCode, cause);
	}

	@Override
	@Nonnull
	public CommonRuntimeException getRuntimeError(Throwable cause, String msg) {
		return new CommonRuntimeException(errorCode, msg, cause);
	}

	/**
	 * Narrows the return type to CommonErrorCode, so callers get the concrete type without a cast.
	 */
	@Override
    public CommonErrorCode getErrorCode() {
		return this.errorCode;
	}
}
