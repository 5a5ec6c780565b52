package com.zoho.onprem.fw.config;

import java.util.Map;
import java.util.Set;

/**
 * An interface that defines the methods to get, set, and update system configs.
 *
 */


public interface PCSysConfigService {

	/**
	 * A method to get config value for the key.
	 * @param key the key whose associated value is to be returned.
	 */
	public String getSystemConfigValue(String key);
	
	/**
	 * A method to insert a new config key, value, description with default group and component  
	 * @param key the key in systemConfig.
	 * @param value the value in systemConfig for key.
	 * @param description the description for key in systemConfig.
	 */
    public void setSystemConfigValue(String key, String value, String description) throws Exception;
	
	/**
	 * A method to remove system config value for given key.
	 * @param key the key whose associated value is to be removed.
	 */
	public void removeSystemConfigValue(String key) throws Exception;
	
	/**
	 * A method to check given key exists in systemconfig or not. 
	 * @param key the key whose associated value is to be checked in the config.
	 */
	public Boolean isSystemConfigKeyExists(String key);
	
	/**
	 * A method to get all the system configs.
	 * 
	 *
	 */
	public Map<String, String> getAllSystemConfigValues();
	
	/**
	 * A method to reload the system config values
	 * 
	 *
	 */
	public void reload();
	
	/**
	 * A method to get the size of system config values
	 * 
	 *
	 */
	public int size() throws Exception;
	
	/**
	 * A method to get the set of system config keys
	 * 
	 *
	 */
	public Set<String> keySet();
	
	/**
	 * A method to get the set of system config keys with given prefix
	 * 
	 *
	 */
	public Set<String> keySetByPrefix(String prefix);

	/**
	 * A method to get the description of system config key
	 * 
	 *
	 */
	public String getDescription(String key);
	
	/**
	 * A method to get the last updated by of system config key
	 * 
	 *
	 */
	public Long lastUpdatedBy(String key);
	
	/**
	 * A method to get the last updated time of system config key
	 * 
	 *
	 */
	public Long lastUpdatedTime(String key);
    
}
