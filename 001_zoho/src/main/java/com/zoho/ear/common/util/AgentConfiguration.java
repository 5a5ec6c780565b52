/*
 * Deprecated static entry points, each passing its arguments unchanged to the method of the same
 * name on EARAgentConfiguration.
 */
package com.zoho.ear.common.util;

import java.util.logging.Logger;

public class AgentConfiguration {
	
	static final Logger LOGGER = Logger.getLogger(AgentConfiguration.class.getName());
	
	/**
	 * None of these methods holds logic of its own, so the arguments reach EARAgentConfiguration
	 * unchecked.
	 */
	@Deprecated
	public static void setConnectionTimeOut(int connectionTimeOut) {
		EARAgentConfiguration.setConnectionTimeOut(connectionTimeOut);
	}

	@Deprecated
	public static void setReadTimeOut(int readTimeOut) {
		EARAgentConfiguration.setReadTimeOut(readTimeOut);
	}

	@Deprecated
	public static void configureKeyCache(int maxSize, int finiteExpiryDuration) {
		EARAgentConfiguration.configureKeyCache(maxSize, finiteExpiryDuration);
	}

	@Deprecated
	public static void disableExceptionOnDecryption() {
		EARAgentConfiguration.disableExceptionOnDecryption();
	}

}
