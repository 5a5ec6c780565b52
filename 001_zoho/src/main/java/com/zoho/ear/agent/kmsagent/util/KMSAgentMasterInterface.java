package com.zoho.ear.agent.kmsagent.util;

/**
 *	Interface to get the master key and IV values
 *
 */
public interface KMSAgentMasterInterface 
{
	/**
	 * Supplies the master key material, current and new, as a KMSAgentMaster.
	 */
	KMSAgentMaster getMasterKey();
}
