/*
 * Base handler that gives a subclass the process's standard output as a Reader and closes it once
 * processOutput returns; standard error is not read.
 */
package com.zoho.onprem.fw.process;

import java.io.InputStreamReader;
import java.io.Reader;

public abstract class StreamProcessHandler implements OPCommandExecutor.OPProcessHandler {

    @Override
    public void handleProcess(OPProcess opProcess) throws Exception {
        try (final Reader reader = new InputStreamReader(opProcess.getInputStream())) {
            processOutput(reader);
        }
    }

    protected abstract void processOutput(final Reader reader);
}
