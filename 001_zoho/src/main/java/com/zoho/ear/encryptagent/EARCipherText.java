package com.zoho.ear.encryptagent;

import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * EARCipherText will hold the encrypted text and its searchable encrypted data in type Object.
 */
public class EARCipherText
{
	static final Logger LOGGER = Logger.getLogger(EARCipherText.class.getName());
	private String encryptedData;
	private ArrayList<String> searchableEncryptedData;
	
	/**
	 * construct EARCipherText with encrypted data and its searchable encrypted data.
	 * @param encryptedData
	 * 		This is plain text's Encrypted data which will be stored for further purpose
	 * @param searchableEncryptedData
	 * 		This is Plain text's searchable encrypted data. This is used for searching
	 */
	public EARCipherText(String encryptedData, ArrayList<String> searchableEncryptedData)
	{
		this.encryptedData = encryptedData;
		// Both references are stored as given: the list is not copied, and neither argument is
		// checked for null.
		this.searchableEncryptedData = searchableEncryptedData;
	}
	/**
	 * gets encrypted text
	 * @return
	 * 		encrypted data
	 */
	public String getEncryptedData()
	{	
		return this.encryptedData;
	}
	/**
	 * gets searchable encrypted data of plain text
	 * @return
	 * 		ArrayList of String as searchable encrypted data
	 */
	public ArrayList<String> getSearchableEncryptedData()
	{
		// Returns the same list the constructor received, so a change made through it by any
		// holder shows up here too.
		return this.searchableEncryptedData;
	}
}
