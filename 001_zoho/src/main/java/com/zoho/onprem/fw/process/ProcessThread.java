/*
 * Base thread that passes its process to the handler once and then closes it, whether the handler
 * returns or throws. Subclasses decide what closing, liveness and the exit value mean.
 */
package com.zoho.onprem.fw.process;

import com.zoho.onprem.fw.errorcode.impl.CommonErrorCodes;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ProcessThread extends Thread {
    private static final Logger LOGGER = Logger.getLogger(ProcessThread.class.getName());
    protected final OPCommandExecutor.OPProcessHandler handler;
    protected final OPProcess opProcess;

    public ProcessThread(OPProcess opProcess, OPCommandExecutor.OPProcessHandler handler) {
        this.handler = handler;
        this.opProcess = opProcess;
    }

    public void run() {
        try {
            // A thread closed before it runs skips the handler; the error is caught and logged
            // below.
            if (isClosed()) {
                throw CommonErrorCodes.PROCESS_ALREADY_CLOSED.getRuntimeError("Process has been already closed");
            }
            this.handler.handleProcess(this.opProcess);
        } catch (final Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred", e);
        } finally {
            // Closing right after the handler means the handler must finish reading before it
            // returns.
            close();
        }
    }

    public abstract int getExitValue();

    public abstract boolean isProcessAlive();

    public abstract boolean isClosed();

    public abstract void close();
}
