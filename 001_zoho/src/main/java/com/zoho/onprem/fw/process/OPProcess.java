/*
 * Minimal view of a running process: its three standard streams plus blocking and time-limited
 * waits, as used by process handlers.
 */
package com.zoho.onprem.fw.process;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public interface OPProcess {
    InputStream getInputStream();

    InputStream getErrorStream();

    OutputStream getOutputStream();

    int waitFor() throws InterruptedException;

    boolean waitFor(long timeout, TimeUnit timeUnit) throws InterruptedException;
}
