/*
 * Declares how callers run commands and manage processes, and supplies the concrete objects
 * through static factories: a shared local executor, a remote executor that prefixes commands with
 * an SSH command, and a logging process handler. Synchronous methods return an int exit value,
 * asynchronous ones a ProcessThread, and timeouts are in seconds.
 */
package com.zoho.onprem.fw.process;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.logging.Logger;

public interface OPCommandExecutor {
    boolean isProcessRunning(String processName) throws Exception;

    boolean isProcessRunning(String processName, int pid) throws Exception;

    void killProcessByName(String processName, boolean forceKill) throws Exception;

    void killProcessByPID(int pid, boolean forceKill) throws Exception;

    void killProcessByPort(int port, boolean forceKill) throws Exception;

    int executeCMDSync(String command, OPProcessHandler handler) throws Exception;

    int executeCMDSync(String command, int timeoutInSec) throws Exception;

    int executeCMDSync(List<String> commandList, OPProcessHandler handler, Map<String, String> envVariables) throws Exception;

    int executeCMDSync(List<String> commandList, int timeoutInSec) throws Exception;

    int executeCMDSync(List<String> commandList, int timeoutInSec, Map<String, String> envVariables) throws Exception;

    ProcessThread executeCMDAsync(List<String> commandList, OPProcessHandler handler) throws Exception;

    ProcessThread  executeCMDAsync(List<String> commandList, OPProcessHandler handler, Map<String, String> envVariables) throws Exception;

    ProcessThread executeCMDAsync(String command, OPProcessHandler handler) throws Exception;

    /**
     * Receives the process once it has started and decides how its streams are read and when to
     * stop waiting.
     */
    interface OPProcessHandler {
        void handleProcess(OPProcess localProcess) throws Exception;
    }
    static OPProcessHandler getDefaultProcessHandler(Logger logger) {
        return new DefaultProcessHandler(logger);
    }
    static OPCommandExecutor getLocalCmdExecutor() {
        return LocalCommandExecutor.INSTANCE();
    }
    /**
     * The supplier is asked for the SSH prefix each time a command is built.
     */
    static OPCommandExecutor getRemoteCmdExecutor(final Supplier<String> sshCmdFetcher) {
        return new RemoteCommandExecutor(sshCmdFetcher);
    }
}
