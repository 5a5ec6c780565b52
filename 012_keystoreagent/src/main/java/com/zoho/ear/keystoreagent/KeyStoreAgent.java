/*
 * Lazily builds one shared KeyStoreManagement. It is a Cloud implementation unless
 * EARInternalConfiguration reports standalone mode, in which case it is an OnPremise one.
 */
package com.zoho.ear.keystoreagent;

import com.zoho.ear.common.util.EARInternalConfiguration;

import java.util.logging.Level;
import java.util.logging.Logger;

public class KeyStoreAgent {
	static final Logger LOGGER = Logger.getLogger(KeyStoreAgent.class.getName());
	
	//Singleton instance
	private static volatile KeyStoreManagement instance;

	private static synchronized KeyStoreManagement createInstance(){

			 // Re-checked under the class lock, so threads that all passed the unlocked null check
			 // in getInstance reuse the first instance rather than building another.
			 if(instance != null) {
				 return instance;
			 }

			 if(!EARInternalConfiguration.isStandAloneMode()) {
				 
				 instance = new Cloud();
				
				
			}else{
			     
				instance = new OnPremise();
			}
			 
			 return instance;
	}

	/**
	 * 
	 * @return KeyStoreManagement Object
	 */
	public static KeyStoreManagement getInstance() {
		
		if(instance != null) {
		
			return instance;
		}
			
		LOGGER.log(Level.INFO,":::keystoreagent:::Creating Single instance:::");
		instance = createInstance();			
		
		return instance;
	}

}
