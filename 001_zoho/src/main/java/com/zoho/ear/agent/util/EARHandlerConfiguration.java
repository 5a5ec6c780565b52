/*
 * Forwards getValue calls to a pluggable EARHandler named by earHandlerImplClass, loading that
 * class through the current thread's context class loader on first use. The instance is created
 * once and reused. The volatile field lets callers skip the lock once it is set.
 */
package com.zoho.ear.agent.util;

import com.zoho.ear.common.util.AgentConstants;
import com.zoho.ear.common.util.EARException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EARHandlerConfiguration {

	static final Logger LOGGER = Logger.getLogger(EARHandlerConfiguration.class.getName());
	/**
	 * Must be set before the first getValue; once an instance exists, changing it has no effect.
	 */
	public static String earHandlerImplClass = null;
	private static volatile EARHandler earHandlerInstance = null;

	private synchronized static EARHandler createEARHandlerInstance() throws EARException {

		if (earHandlerInstance == null) {
			try {
				LOGGER.log(Level.INFO, ":::Creating Instance for EarHandler :::");
				earHandlerInstance = (EARHandler) Thread.currentThread().getContextClassLoader().loadClass(earHandlerImplClass).newInstance();
			} catch (InstantiationException|IllegalAccessException|ClassNotFoundException|NullPointerException e) {
				LOGGER.log(Level.SEVERE, ":::Exception while Creating Instance for EarHandler:::{0}", e);
				// The instance stays null after a failure, so the next call tries to load the
				// class again.
				throw new EARException(e, EARException.EARErrorCode.AKA42);
			}
		}
		return earHandlerInstance;
	}

	private static EARHandler getEARHandlerInstance() throws EARException {
		
		if (earHandlerInstance != null) {
			return earHandlerInstance;
		} else {
			return createEARHandlerInstance();
		}
	}

	public static Object getValue(AgentConstants.EARHandleraction action, Object value) throws EARException {
		
		// With no class configured, returns null without loading anything.
		if (earHandlerImplClass == null) {
			return null;
		}
		return getEARHandlerInstance().getValue(action, value);
	}
}
