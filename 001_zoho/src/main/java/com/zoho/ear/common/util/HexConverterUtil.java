package com.zoho.ear.common.util;

/**
 * Base16 (hex) conversion of keys, IVs and ciphertexts. Encoding gives upper-case digits; decoding
 * accepts either case.
 */
public class HexConverterUtil {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	public static String BASE16_ENCODE(byte[] bytes) {
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			out[2 * i] = DIGITS[(bytes[i] >> 4) & 0xF];
			out[2 * i + 1] = DIGITS[bytes[i] & 0xF];
		}
		return new String(out);
	}

	/**
	 * @throws EARException AED06 for an odd length or a character that is not a hex digit
	 */
	public static byte[] BASE16_DECODE(String hex) throws EARException {
		if (hex.length() % 2 != 0) {
			throw new EARException(EARException.EARErrorCode.AED06);
		}
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				throw new EARException(EARException.EARErrorCode.AED06);
			}
			out[i] = (byte) ((high << 4) | low);
		}
		return out;
	}
}
