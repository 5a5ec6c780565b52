/*
 * Error code for Redis failures, passing description and numeric id to the base with prefix "RED".
 */
package com.zoho.onprem.fw.pc.core.components.redis.errorcode;

import com.zoho.onprem.fw.errorcode.AbstractErrorCode;

import javax.annotation.Nonnull;

public class RedisErrorCode extends AbstractErrorCode {

	public RedisErrorCode(@Nonnull String errorInfo, int errorCode){
		super(errorInfo, errorCode, "RED");
    }

}
