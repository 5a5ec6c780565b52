package com.zoho.ear.fileencryptagent;

import java.util.Arrays;

/**
 * Reads of a GCM body from an offset: AES/GCM encrypts its data with AES/CTR, so the body can be
 * read as CTR from the counter block of its first data block.
 */
public class GCMUtil {

    /**
     * For a 12-byte GCM IV, J0 is IV || 00000001 and the first data block is encrypted under
     * inc32(J0) = IV || 00000002, which is returned as the 16-byte CTR IV. The GCM tag is not
     * checked when reading this way.
     *
     * @param gcmIv 12-byte GCM IV
     * @return byte[] 16-byte CTR IV
     */
    public static byte[] covertToCTRIv(byte[] gcmIv) {
        byte[] ctrIv = Arrays.copyOf(gcmIv, 16);
        ctrIv[15] = 2;
        return ctrIv;
    }
}
