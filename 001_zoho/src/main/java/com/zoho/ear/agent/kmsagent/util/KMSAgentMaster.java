package com.zoho.ear.agent.kmsagent.util;

/**
 * Object for Master Key Bytes
 *
 */
public class KMSAgentMaster 
{
	/**
	 * Holds the current master key and IV alongside a new pair. Arrays are stored and returned as
	 * given, without copying.
	 */
	private byte[] masterKey = null;
	private byte[] masterIv = null;
	private byte[] newMasterKey = null;
	private byte[] newMasterIv = null;
	
	/**
	 * Constructor method for KMSAgentMaster()
	 * 
	 * @param masterKey		Bytes for KMS Master Key
	 * @param masterIv		Bytes for KMS Master Iv
	 * @param newMasterKey	Bytes for new KMS Master Key
	 * @param newMasterIv	Bytes for new KMS Master Iv
	 */
	public KMSAgentMaster(byte[] masterKey, byte[] masterIv, byte[] newMasterKey, byte[] newMasterIv)
	{
		// Any of the four arguments may be null; the constructor does not check them.
		this.masterKey = masterKey;
		this.masterIv = masterIv;
		this.newMasterKey = newMasterKey;
		this.newMasterIv = newMasterIv;
	}

	public byte[] getMasterKey() 
	{
		return masterKey;
	}

	public byte[] getMasterIv() 
	{
		return masterIv;
	}
	
	public byte[] getNewMasterKey() 
	{
		return newMasterKey;
	}

	public byte[] getNewMasterIv() 
	{
		return newMasterIv;
	}
}
