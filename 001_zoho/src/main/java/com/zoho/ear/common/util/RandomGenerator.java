package com.zoho.ear.common.util;

import java.security.SecureRandom;

/**
 * Random keys and IVs from one shared SecureRandom, sized by the lengths in AgentConstants.
 */
public class RandomGenerator {

	private static final SecureRandom RANDOM = new SecureRandom();

	/** 32-byte AES-256 key. */
	public static byte[] getAESKey() {
		return next(AgentConstants.KEY_LENGTH);
	}

	/** 16-byte IV for CBC and CTR. */
	public static byte[] getAESIV() {
		return next(AgentConstants.IV_LENGTH);
	}

	/** 12-byte IV for GCM. */
	public static byte[] getAESGCMIV() {
		return next(AgentConstants.GCM_IV_LENGTH);
	}

	private static byte[] next(int length) {
		byte[] bytes = new byte[length];
		RANDOM.nextBytes(bytes);
		return bytes;
	}
}
