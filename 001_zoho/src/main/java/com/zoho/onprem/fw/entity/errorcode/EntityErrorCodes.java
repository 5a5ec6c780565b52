/*
 * Lists the entity error codes, each pairing a numeric id from 1000 upward with an info string.
 * Each constant also acts as a factory for the checked EntityException and the unchecked
 * EntityRuntimeException that carry its code. Each constant builds one EntityErrorCode when the
 * enum loads and hands that same object to every exception it creates. The bulk handlers' default
 * onFail methods depend on this when they compare an exception's code with ==.
 */
package com.zoho.onprem.fw.entity.errorcode;

import com.zoho.onprem.fw.errorcode.ErrorCodes;

import javax.annotation.Nonnull;

/**
 * The info string, not the constant name, is what the code carries, so the two can differ:
 * ENTITY_UNABLE_TO_INSTANCE carries "ENTITY_UNABLE_TO_CREATE_INSTANCE" and
 * ENTITY_ANNOTATION_NOT_PRESENT carries "ENTITY_ANNOTATION_ERROR".
 */
public enum EntityErrorCodes implements ErrorCodes<EntityException, EntityRuntimeException> {

    /**
     * Unknown error
     */
    ENTITY_UNKNOWN_ERROR(1000, "ENTITY_UNKNOWN_ERROR"),
    ENTITY_IS_NOT_PRESENT(1001, "ENTITY_IS_NOT_PRESENT"),
    ENTITY_ADDITION_FAILED(1002, "ENTITY_ADDITION_FAILED"),
    ENTITY_DELETION_FAILED(1003, "ENTITY_DELETION_FAILED"),
    ENTITY_UPDATE_FAILED(1004, "ENTITY_UPDATE_FAILED"),
    ENTITY_ID_IS_NOT_PROVIDED(1005, "ENTITY_ID_IS_NOT_PROVIDED"),
    ENTITY_ID_MISMATCH(1006, "ENTITY_ID_MISMATCH"),
    ENTITY_VALIDATION_IS_FAILED(1007, "ENTITY_VALIDATION_IS_FAILED"),
    ENTITY_UNABLE_TO_INSTANCE(1008, "ENTITY_UNABLE_TO_CREATE_INSTANCE"),
    ENTITY_ANNOTATION_NOT_PRESENT(1009, "ENTITY_ANNOTATION_ERROR"),
    ENTITY_TYPE_ERROR(1010, "ENTITY_TYPE_ERROR"),
    ENTITY_VALUE_NOT_FOUND(1011, "ENTITY_VALUE_NOT_FOUND"),
    ENTITY_UNKNOWN_COLUMN_ERROR(1012, "ENTITY_UNKNOWN_COLUMN_ERROR"),
    ENTITY_ID_COLUMN_NOT_FOUND(1013, "ENTITY_ID_COLUMN_NOT_FOUND"),
    ENTITY_UNSUPPORTED_CONVERSION_STRATEGY_ERROR(1014, "ENTITY_UNSUPPORTED_CONVERSION_STRATEGY_ERROR"),
    ENTITY_ID_FIELD_NOT_FOUND(1015, "ENTITY_ID_FIELD_NOT_FOUND"),
    ENTITY_TABLE_NAME_NOT_FOUND(1016, "ENTITY_TABLE_NAME_NOT_FOUND"),
    ENTITY_COLUMN_ANNOTATION_MISSING(1017, "ENTITY_COLUMN_ANNOTATION_MISSING"),
    ENTITY_UPSERT_FAILED(1018, "ENTITY_UPSERT_FAILED"),
    ENTITY_INSUFFICIENT_QUERY_PARAMETERS(1019, "ENTITY_INSUFFICIENT_QUERY_PARAMETERS"),
    ENTITY_NULL_VALUE_IN_JOIN_COLUMN(1020, "ENTITY__NULL_VALUE_IN_JOIN_COLUMN"),
    ENTITY_INVALID_JOIN_CONFIGURATION(1021, "ENTITY_INVALID_JOIN_CONFIGURATION"),
    ENTITY_INVALID_GRAPH_STATE(1022, "ENTITY_INVALID_GRAPH_STATE"),
    ;

    /**
     * Created once per constant and shared by every exception this constant produces, so reference
     * comparison against getErrorCode() identifies the constant.
     */
    private final EntityErrorCode errorCode;

    /**
     * The arguments arrive as id then info, but EntityErrorCode takes info first, hence the
     * swapped order in the call.
     */
    EntityErrorCodes(int errorId, String errorInfo) {
        this.errorCode = new EntityErrorCode(errorInfo, errorId);
    }


    /**
     * The three getError overloads differ only in whether a message, a cause or both are passed
     * along with this constant's code.
     */
    @Nonnull
    @Override
    public EntityException getError(String msg) {
        return new EntityException(errorCode, msg);
    }

    @Nonnull
    @Override
    public EntityException getError(Throwable cause) {
        return new EntityException(errorCode, cause);
    }

    @Nonnull
    @Override
    public EntityException getError(Throwable cause, String msg) {
        return new EntityException(errorCode, msg, cause);
    }

    /**
     * Same three shapes as getError, but the result is unchecked, so callers need not declare it.
     */
    @Nonnull
    @Override
    public EntityRuntimeException getRuntimeError(String msg) {
        return new EntityRuntimeException(errorCode, msg);
    }

    @Nonnull
    @Override
    public EntityRuntimeException getRuntimeError(Throwable cause) {
        return new EntityRuntimeException(errorCode, cause);
    }

    @Nonnull
    @Override
    public EntityRuntimeException getRuntimeError(Throwable cause, String msg) {
        return new EntityRuntimeException(errorCode, msg, cause);
    }

    /**
     * Returns the shared instance rather than a new one, which keeps == comparisons with exception
     * codes valid.
     */
    @Override
    public EntityErrorCode getErrorCode() {
        return errorCode;
    }
}
