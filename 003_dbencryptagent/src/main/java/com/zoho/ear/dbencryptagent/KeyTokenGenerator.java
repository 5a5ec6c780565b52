/*
 * Builds the key-token strings that choose the encryption key for a value: a service-wide token
 * from the service name, an org token from the org id, and a column token that joins service name,
 * optional org id, table and column. The org id comes from an instance of the class named in
 * orgIdInterfaceClass, loaded through the thread's context class loader and then cached. The
 * service name is cached in a static field and refetched from SecurityFilterProperties only while
 * it is null.
 */
package com.zoho.ear.dbencryptagent;

import com.adventnet.iam.security.SecurityFilterProperties;
import com.zoho.ear.common.util.EARException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class KeyTokenGenerator {

    private static final Logger LOGGER = Logger.getLogger(KeyTokenGenerator.class.getName());
    /**
     * When false, only getColumnFLEKeyToken drops the org id; the org token methods still require
     * a non-zero org id.
     */
    public static boolean orgIdFlag = true;
    /**
     * Service Name will be fetched from SecurityFilterProperties by default
     * If dev wants to use different Common Name for Services which shares same Service Name of SecurityFilterProperties for Keytoken Generation of CIPHERTEXT and CIPHERTEXT_OEK.
     * For this serviceName can be replaced Externally via DBEncryptAgent.setCommonServiceName()
     */
    public static String serviceName = SecurityFilterProperties.getServiceName();
    /**
     * Must be set before the first org id lookup, because once an instance is cached, changing
     * this name has no effect.
     */
    public static String orgIdInterfaceClass = null;
    private static EAROrgIdInterface orgIdInterface = null;

    public static String getServiceFLEKeyToken() throws EARException
    {
        LOGGER.log(Level.FINE, "::: DBEncryptAgent:::Generating Keytoken for CIPHERTEXT :::Servicename:::"+ getServiceName());
        return getServiceName() ;
    }

    public static long getOrgFLEKeyToken() throws EARException
    {
    	long orgId = getOrgId();
        LOGGER.log(Level.FINE, "::: DBEncryptAgent:::Generating Keytoken for CIPHERTEXT_OEK ::::OrgId:::"+orgId);
        return orgId;
    }
    public static String getOrgKeyToken() throws EARException
    {
    	long orgId = getOrgId();
        LOGGER.log(Level.FINE, "::: DBEncryptAgent:::Generating Keytoken for CIPHERTEXT_OEK ::::OrgId:::"+ orgId);
        return orgId+"";
    }

    public static String getColumnFLEKeyToken(String tableName, String columnName) throws EARException
    {
    	if(orgIdFlag)
    	{
    		long orgId = getOrgId();
            LOGGER.log(Level.FINE, "::: DBEncryptAgent:::Generating Keytoken for CIPHERTEXT_CEK with ORG ID:::ServiceName::"+ getServiceName()+"::OrgId"+ orgId +"::TableName::"  + tableName +"::ColName::"+ columnName);
            // Parts are joined without separators: service "svc", org 42, table "T" and column "C"
            // give "svc42TC", or "svcTC" when orgIdFlag is false.
            return getServiceName()+ orgId+ tableName+columnName;
    	}
    	else
    	{
    		LOGGER.log(Level.FINE, "::: DBEncryptAgent:::Generating Keytoken for CIPHERTEXT_CEK without ORG ID:::ServiceName::"+ getServiceName()+"::TableName::"  + tableName +"::ColName::"+ columnName);
    		return getServiceName()+  tableName+columnName;
    	}
    }
	/**
	 * Getting Instance of Interface provided by DC to fetch OrgId
	 */
	private static EAROrgIdInterface getOrgIdInterface() throws EARException {
		// Unsynchronized fast path, so only calls made while nothing is cached enter the
		// synchronized creator.
		if (orgIdInterface != null) {
			return orgIdInterface;
		}
		return createOrgIdInterfaceInstance();
	}
	
	/**
	 * Creating Instance of Interface provided by DC to fetch OrgId
	 */
	private static synchronized EAROrgIdInterface createOrgIdInterfaceInstance() throws EARException {
		// Rechecked under the lock so a thread that waited behind another does not create a second
		// instance.
		if(orgIdInterface == null)
		{
			try 
			{
				LOGGER.log(Level.INFO, "::: DBEncryptAgent:::Creating Instance for OrgId Interface:::");
				// Requires a public no-argument constructor; load or instantiation failures,
				// including a NullPointerException, become EARException E006_1.
				orgIdInterface = (EAROrgIdInterface) Thread.currentThread().getContextClassLoader().loadClass(orgIdInterfaceClass).newInstance();
			} 
			catch (InstantiationException | IllegalAccessException | ClassNotFoundException | NullPointerException e1) 
			{
				LOGGER.log(Level.SEVERE, "::: DBEncryptAgent:::Exception while Creating Instance for OrgId Interface:::" + e1);
				throw new EARException(e1, "E006_1");
			}
		}
		return orgIdInterface;
	}

	/**
	 * Fetch OrgID from Context with Implementation Provided by DC
	 * @return OrgID from Context
	 */
	private static long getOrgId() throws EARException 
	{
		long orgId = getOrgIdInterface().getOrgId();
		// Zero is rejected with E006_2, so every org token is non-zero; negative ids pass through.
		if (orgId != 0) 
		{
			return orgId;
		} 
		else 
		{
			LOGGER.log(Level.SEVERE, "::: DBEncryptAgent:::Org Id from Interface is ZERO:::");
			throw new EARException("E006_2");
		}
	}
	
	private static String getServiceName() throws EARException 
	{
		if(serviceName != null)
		{
			return serviceName;
		}
		else
		{
			LOGGER.log(Level.INFO, "::: DBEncryptAgent:::ServiceName is NULL:::Trying to fetch again from SecurityFilterProperties:::");
			// The fetched value is stored, so later calls return it without asking again; a null
			// passed to setCommonServiceName also leads here.
			serviceName = SecurityFilterProperties.getServiceName();
			if(serviceName != null)
			{
				return serviceName;
			}
			else
			{
				LOGGER.log(Level.SEVERE, "::: DBEncryptAgent:::ServiceName is NULL:::");
				throw new EARException("E006_3");
			}
		}
	}
}
