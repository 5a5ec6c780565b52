package com.zoho.ear.dbencryptagent;

import com.zoho.ear.agent.util.EARHandlerConfiguration;
import com.zoho.ear.common.util.AgentConstants;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EARInternalConfiguration;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * This class will help to generate respective
 * Key tokens based on Encryption Level for the Given Input values
 * 
 *
 */
public class KeyTokenGenerator {

	private static final Logger LOGGER = Logger.getLogger(KeyTokenGenerator.class.getName());
	
	/**
	 * Returns the service name as the key token.
	 *  
	 * @return key token in string format
	 *
	 */
	public static String getServiceFLEKeyToken() throws EARException {

		LOGGER.log(Level.FINE, "::: DBEncryptAgent:::Generating Keytoken for CIPHERTEXT :::Servicename:::{0}", EARInternalConfiguration.getServiceName());

		return EARInternalConfiguration.getServiceName();
	}
	
	/**
	 * Returns the org id and the refresh token of the current org.
	 *  
	 * @return JSON object holding "org_id" and "refresh_token"
	 *
	 */
	public static JSONObject getOrgFLEKeyToken() throws EARException {
		
		JSONObject orgIdObj = getOrgId();
		LOGGER.log(Level.FINE, "::: DBEncryptAgent:::Generating Keytoken for CIPHERTEXT_OEK ::::OrgId:::{0}", orgIdObj.get("org_id"));
		
		return orgIdObj;
	}
	
	/**
	 * Returns the org id of the current org as the key token.
	 *  
	 * @return key token in string format
	 *
	 */
	public static String getOrgKeyToken() throws EARException {
		
		JSONObject orgIdObj = getOrgId();
		long orgId = orgIdObj.getLong("org_id");
		LOGGER.log(Level.FINE, "::: DBEncryptAgent:::Generating Keytoken for CIPHERTEXT_OEK ::::OrgId:::{0}", orgId);
		
		return String.valueOf(orgId);
	}
	
	/**
	 * Returns the org id and the refresh token of the current org if org id is
	 * enabled, else org id 0 with the configured refresh token.
	 *  
	 * @return JSON object holding "org_id" and "refresh_token"
	 *
	 */
	public static JSONObject getColumnFLEKeyToken() throws EARException {
		
		if(EARInternalConfiguration.isOrgIdEnabled) {
			
			JSONObject orgIdObj = getOrgId();
			LOGGER.log(Level.FINE, "::: DBEncryptAgent:::Generating Keytoken for CIPHERTEXT_CEK ::: OrgId:::{0}", orgIdObj.get("org_id"));
			
			return orgIdObj;
		}
		
		LOGGER.log(Level.FINE, "::: DBEncryptAgent:::Generating Keytoken for CIPHERTEXT_CEK ::: OrgId:::{0}", 0);
		
		JSONObject orgIdObj = new JSONObject();
		orgIdObj.put("org_id", 0);
		orgIdObj.put("refresh_token", EARInternalConfiguration.earOAuthRefreshToken);
		return orgIdObj;
	}
	
	/**
	 *  forms and returns key token in following format
	 *  
	 *  <ul>
	 *  <li>"{serviceName}{ORGID}{tableName}{columnName}" - if orgId is Enabled</li> <br>
	 *  <li>"{serviceName}{tableName}{columnName}" - if orgId is Disabled</li>
	 *  </ul>
	 *  
	 * @return key token in string format
	 *
	 */
	public static String getColumnFLEKeyToken(String tableName, String columnName) throws EARException {
		
		if(EARInternalConfiguration.isOrgIdEnabled) {
			
			JSONObject orgIdObj = getOrgId();
			LOGGER.log(Level.FINE, "::: DBEncryptAgent:::Generating Keytoken for CIPHERTEXT_CEK with ORG ID:::ServiceName::{0}::OrgId:::{1} ::TableName::{2}::ColName::{3}", new Object[]{EARInternalConfiguration.getServiceName(), orgIdObj.getLong("org_id"), tableName, columnName});
			
			return EARInternalConfiguration.getServiceName() + orgIdObj.getLong("org_id") + tableName + columnName;
		}
		
		LOGGER.log(Level.FINE, "::: DBEncryptAgent:::Generating Keytoken for CIPHERTEXT_CEK without ORG ID:::ServiceName::{0}::TableName::{1}::ColName::{2}", new Object[]{EARInternalConfiguration.getServiceName(), tableName, columnName});
		
		return EARInternalConfiguration.getServiceName() + tableName + columnName;
	}
	
	// Reads the org id (a Long or an EARDBOrgData) from the handler configuration
	private static JSONObject getOrgId() throws EARException {
		
		long orgId = 0;
		
		JSONObject orgIdRefreshTokenObj = new JSONObject();
		Object orgIdObj;
		
		try{
			if((orgIdObj = EARHandlerConfiguration.getValue(AgentConstants.EARHandleraction.ORGIDFORDBENCRYPTION, null)) != null) {
				if(orgIdObj instanceof Long) {
					orgId = (Long) orgIdObj;
					orgIdRefreshTokenObj.put("refresh_token", EARInternalConfiguration.earOAuthRefreshToken);
				}
				else {
					EARDBOrgData earOrgIdObj  = (EARDBOrgData) orgIdObj;
					orgId = earOrgIdObj.getOrgId();
					if(earOrgIdObj.getRefreshToken() == null) {
						LOGGER.log(Level.SEVERE, "::::DBEncryptAgent::: RefreshToken from Interface is Null::::");
						throw new EARException(EARException.EARErrorCode.ADB07);
					}
					
					orgIdRefreshTokenObj.put("refresh_token", earOrgIdObj.getRefreshToken());
				}
			}
		}
		catch(ClassCastException e) {
			LOGGER.log(Level.SEVERE, "::::DBEncryptAgent:::Unexpected data type:::The given orgId {0} is not of type Long", orgId);
			
			throw new EARException(EARException.EARErrorCode.AKA44);
		}
		
		if(orgId != 0) {
			orgIdRefreshTokenObj.put("org_id", orgId);
			return orgIdRefreshTokenObj;
		}
		
		LOGGER.log(Level.SEVERE, "::: DBEncryptAgent:::Org Id from Interface is Null/ZERO:::");
		throw new EARException(EARException.EARErrorCode.ADB02);
	}

}
