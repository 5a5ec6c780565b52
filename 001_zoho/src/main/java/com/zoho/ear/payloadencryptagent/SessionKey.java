package com.zoho.ear.payloadencryptagent;

import java.sql.Timestamp;

/**
 * A decrypted session key and the time it expires.
 */
public class SessionKey {

	private final String key;
	private final Timestamp expiryTime;

	public SessionKey(String key, Timestamp expiryTime) {
		this.key = key;
		this.expiryTime = expiryTime;
	}

	public String getKey() {
		return key;
	}

	public boolean isExpired() {
		return expiryTime.getTime() <= System.currentTimeMillis();
	}
}
