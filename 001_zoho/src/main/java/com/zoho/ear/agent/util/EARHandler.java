package com.zoho.ear.agent.util;

import com.zoho.ear.common.util.AgentConstants;

/**
 * Implemented by the class named in EARHandlerConfiguration.earHandlerImplClass. That class needs
 * a public no-argument constructor because it is created reflectively.
 */
public interface EARHandler {

	/**
	 * Returns a value depending on the given action.
	 * 
	 * @param action     Action that is required to be done.
	 * @param value      Values that is required to perform the action.
	 * @return Object    Value for the action.
	 */
	public Object getValue(AgentConstants.EARHandleraction action, Object value);
}
