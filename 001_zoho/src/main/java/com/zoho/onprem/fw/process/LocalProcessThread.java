/*
 * Runs a handler against a local Process on its own thread, wrapping the Process as a LocalProcess
 * and naming the thread after the current time in milliseconds. close destroys the process and
 * sets a volatile flag, so a close made on another thread is seen by isClosed and by run's check.
 */
package com.zoho.onprem.fw.process;

class LocalProcessThread extends ProcessThread {
    private volatile boolean isClosed = false;
    private final Process process;

    private LocalProcessThread(LocalCommandExecutor.LocalProcess localProcess, OPCommandExecutor.OPProcessHandler handler) {
        super(localProcess, handler);
        this.process = localProcess.getProcess();
    }

    static ProcessThread createProcessThread(Process process, OPCommandExecutor.OPProcessHandler handler) {
        LocalCommandExecutor.LocalProcess localProcess = new LocalCommandExecutor.LocalProcess(process);
        ProcessThread processThread = new LocalProcessThread(localProcess, handler);

        String name = "LOCAL_PROCESS_THREAD_" + System.currentTimeMillis();
        processThread.setName(name);
        return processThread;
    }

    @Override
    public int getExitValue() {
        // Returns -1 while the process is running, since exitValue would throw at that point.
        return process.isAlive() ? -1 : process.exitValue();
    }

    @Override
    public synchronized void close() {
        this.process.destroy();
        isClosed = true;
    }

    @Override
    public boolean isProcessAlive() {
        return process.isAlive();
    }

    @Override
    public boolean isClosed() {
        return isClosed;
    }
}
