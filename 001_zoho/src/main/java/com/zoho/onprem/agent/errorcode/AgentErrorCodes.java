/*
 * Catalogue of agent failure codes grouped in number ranges. Each constant wraps one
 * AgentErrorCode, and its factory methods build a checked AgentException or an unchecked
 * AgentRuntimeException carrying that code, with a message, a cause, or both. Callers choose a
 * constant and call getError or getRuntimeError instead of constructing the exceptions themselves.
 */
package com.zoho.onprem.agent.errorcode;

import com.zoho.onprem.fw.errorcode.ErrorCodes;

import javax.annotation.Nonnull;

public enum AgentErrorCodes implements ErrorCodes<AgentException, AgentRuntimeException> {

    //NODE CONTROLLER
    UNABLE_TO_GET_THE_REMOTE_FILE(1013, "UNABLE_TO_GET_THE_REMOTE_FILE"),
    UNABLE_TO_GET_THE_REMOTE_SERVER_SYSTEM_INFO(1014, "UNABLE_TO_GET_THE_REMOTE_SERVER_SYSTEM_INFO"),
    UNABLE_TO_START_THE_APP_SERVER(1015, "UNABLE_TO_START_THE_APP_SERVER"),

    DEPLOYMENT_FAILED(2000, "APP_SERVER_DEPLOYMENT_FAILED"),
    TASK_NOT_EXISTS(2001, "TASK_NOT_EXISTS"),
    OBJECT_CANNOT_BE_SERIALIZED(2002, "OBJECT_CANNOT_BE_SERIALIZED"),
    OBJECT_DESERIALIZATION_ERROR(2003, "OBJECT_DESERIALIZATION_ERROR"),
    TASK_XML_FILE_TASK_FAILED(2004, "TASK_XML_FILE_TASK_FAILED"),
    TASK_CONFIG_FILE_TASK_FAILED(2005, "TASK_CONFIG_FILE_TASK_FAILED"),
    FILE_NOT_EXIST(2006, "FILE_NOT_EXIST"),
    DEPLOYMENT_POST_PROCESS_FAILED(2007, "DEPLOYMENT_POST_PROCESS_FAILED"),
    DEPLOYMENT_GRPC_NOT_REACHABLE(2008, "DEPLOYMENT_GRPC_NOT_REACHABLE"),
    GRPC_UNPACK_INVALID_OBJECT_INSTANCE(3001, "GRPC_UNPACK_INVALID_OBJECT_INSTANCE"),
    GRPC_MAP_UNPACK_ERROR(3002, "GRPC_MAP_UNPACK_ERROR"),
    GRPC_UNPACK_ERROR(3003, "GRPC_UNPACK_ERROR"),
    SERIALIZED_ENTITY_CREATION_TASK_FAILED(3004, "SERAIALIZED_ENTITY_CREATION_TASK_FAILED"),
    ZIP_EXTRACT_TASK_FAILED(3005, "ZIP_EXTRACT_TASK_FAILED"),
    DEPLOYMENT_REVERT_TASK_FAILED(3006, "DEPLOYMENT_REVERT_TASK_FAILED"),
    SERVER_ALREADY_DEPLOYED(3007,"SERVER_ALREADY_DEPLOYED"),
    DEPLOYMENT_ID_NOT_PRESENT(3008,"DEPLOYMENT_ID_NOT_PRESENT"),
    BACKUP_TASK_FAILED(3009,"BACKUP_TASK_FAILED"),
    BACKUP_TASK_FAILED_DIR_ALREADY_EXISTS(3010, "BACKUP_TASK_FAILED_DIR_ALREADY_EXISTS"),
    /**
     * Declared before 3011 and 3012, so values() and ordinal() follow declaration order, not
     * number order.
     */
    FILE_DML_TASK_FAILED(3013,"FILE_DML_TASK_FAILED"),
    GRPC_REQUEST_BODY_UNPACK_FAILED(3011, "GRPC_REQUEST_BODY_UNPACK_FAILED"),
    GRPC_REQUEST_PROCESSOR_ALREADY_EXIST(3012, "GRPC_REQUEST_PROCESSOR_ALREADY_EXIST"),
    COMMAND_EXECUTOR_TASK_FAILED(3014, "COMMAND_EXECUTOR_TASK_FAILED");

    private final AgentErrorCode errorCode;

    /**
     * Takes the number first but passes it second, because AgentErrorCode expects the text first.
     */
    AgentErrorCodes(int errorId, String errorInfo) {
        // Built once when the enum initializes and shared by every exception this constant
        // produces.
        errorCode = new AgentErrorCode(errorInfo, errorId);
    }

    @Nonnull
    @Override
    public AgentException getError(String msg) {
        return new AgentException(errorCode, msg);
    }

    @Nonnull
    @Override
    public AgentException getError(Throwable cause) {
        return new AgentException(errorCode, cause);
    }

    @Nonnull
    @Override
    public AgentException getError(Throwable cause, String msg) {
        // AgentException takes the message before the cause, so the arguments are reordered here.
        return new AgentException(errorCode, msg, cause);
    }

    @Nonnull
    @Override
    public AgentRuntimeException getRuntimeError(String msg) {
        return new AgentRuntimeException(errorCode, msg);
    }

    @Nonnull
    @Override
    public AgentRuntimeException getRuntimeError(Throwable cause) {
        return new AgentRuntimeException(errorCode, cause);
    }

    @Nonnull
    @Override
    public AgentRuntimeException getRuntimeError(Throwable cause, String msg) {
        // Same reordering as getError(cause, msg), producing the unchecked type.
        return new AgentRuntimeException(errorCode, msg, cause);
    }

    /**
     * Returns the shared instance, so comparing codes by identity works for a given constant.
     */
    @Override
    public AgentErrorCode getErrorCode() {
        return errorCode;
    }
}
