package com.zoho.ear.fileencryptagent;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream whose skip skips exactly the bytes asked for, or up to the end of the stream:
 * the CTR cipher reading after it was positioned at the same offset.
 */
public class SkipInputStream extends FilterInputStream {

    public SkipInputStream(InputStream in) {
        super(in);
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = 0;
        byte[] buffer = new byte[8192];
        while (skipped < n) {
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, n - skipped));
            if (read < 0) {
                break;
            }
            skipped += read;
        }
        return skipped;
    }
}
