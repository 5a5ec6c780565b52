/*
 * Holds an output stream together with a KMS id string, set once by the constructor and read back
 * through the two getters without change.
 */
package com.zoho.ear.fileencryptagent;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Logger;

public class EARCipherStream {
    static final Logger LOGGER = Logger.getLogger(EARCipherStream.class.getName());

    private OutputStream outputStream = null;
    private String kmsId = null;

    /**
     * Both arguments are stored as given, null included.
     */
    public EARCipherStream(OutputStream outputStream, String kmsId) throws IOException {
        this.outputStream = outputStream;
        this.kmsId = kmsId;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public String getKmsId() {
        return kmsId;
    }
}
