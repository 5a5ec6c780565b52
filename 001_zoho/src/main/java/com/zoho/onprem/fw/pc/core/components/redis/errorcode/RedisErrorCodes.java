/*
 * Lists the Redis component's failures. Each constant builds one RedisErrorCode from its numeric
 * id and description when the enum loads, and getErrorCode returns that same instance. Ids 1000 to
 * 1012 cover connection, ping, node, pool and password problems. Id 2000 marks an event type that
 * RedisEventConsumer cannot dispatch.
 */
package com.zoho.onprem.fw.pc.core.components.redis.errorcode;

import com.zoho.onprem.fw.errorcode.ErrorCode;
import com.zoho.onprem.fw.pc.common.errorcode.PCErrorCodes;

import javax.annotation.Nonnull;

public enum RedisErrorCodes implements PCErrorCodes {
    REDIS_UNKNOWN_ERROR(1000,"REDIS_UNKNOWN_ERROR"),
    REDIS_CONNECTION_ERROR(1001,"UNABLE_TO_CONNECT_REDIS_SERVER"),
    REDIS_PING_ERROR(1002,"UNABLE_TO_PING_REDIS_SERVER"),
    NODE_IS_NOT_CONFIGURED_YET(1003,"NODE_IS_NOT_CONFIGURED_YET"),
    NODE_IS_INACTIVE(1004,"NODE_IS_INACTIVE"),
    NODE_IS_IN_THE_DISABLED_STATE(1005,"NODE_IS_IN_THE_DISABLED_STATE"),
    DEFAULT_NODE_IS_ALREADY_CONFIGURED(1006,"DEFAULT_NODE_IS_ALREADY_CONFIGURED"),
    DEFAULT_NODE_DELETION_FAILED(1007,"DEFAULT_NODE_CANT_BE DELETED"),
    CONNECTION_POOL_IS_NOT_INITIALIZED(1008,"CONNECTION_POOL_IS_NOT_INITIALIZED"),
    POOL_NAME_IS_NOT_MAPPED_WITH_NODE(1009,"POOL_NAME_IS_NOT_MAPPED_WITH_NODE"),
    POOL_NAME_ALREADY_EXISTS(1010,"POOL_NAME_ALREADY_EXISTS"),
    POOL_NAME_NOT_FOUND(1011,"POOL_NAME_NOT_FOUND"),
    REDIS_PASSWORD_AUTHENTICATION_FAILED(1012,"REDIS_PASSWORD_AUTHENTICATION_FAILED"),
    UNKNOWN_REDIS_EVENT_TYPE(2000,"UNKNOWN_REDIS_EVENT_TYPE")
    ;

    private final RedisErrorCode errorCode;

    RedisErrorCodes(int errorId, String description) {
        // The arguments are swapped relative to this constructor, with the description first and
        // the id second, to match RedisErrorCode's signature.
        errorCode = new RedisErrorCode(description, errorId);
    }

    @Nonnull
    @Override
    public ErrorCode getErrorCode() {
        return errorCode;
    }

}
