/*
 * Runs commands elsewhere by prefixing them with a command line from the supplier, such as an SSH
 * invocation, and passing the result to the local executor, so timeouts, handlers and exit values
 * follow the local rules. The supplier is called for every command built. String commands are
 * joined to the prefix with a space, while lists get the prefix split into separate leading
 * arguments.
 */
package com.zoho.onprem.fw.process;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

class RemoteCommandExecutor implements OPCommandExecutor {
    private final Supplier<String> sshConnectionCMDFetcher;

    public RemoteCommandExecutor(Supplier<String> sshConnectionCMDFetcher) {
        this.sshConnectionCMDFetcher = sshConnectionCMDFetcher;
    }

    @Override
    public boolean isProcessRunning(String processName) throws Exception {
        return false;
    }

    @Override
    public boolean isProcessRunning(String processName, int pid) throws Exception {
        return false;
    }

    @Override
    public void killProcessByName(String processName, boolean forceKill) throws Exception {

    }

    @Override
    public void killProcessByPID(int pid, boolean forceKill) throws Exception {

    }

    @Override
    public void killProcessByPort(int port, boolean forceKill) throws Exception {

    }

    @Override
    public int executeCMDSync(String command, OPProcessHandler handler) throws Exception {
        // The joined string reaches Runtime.exec in the local executor, which splits it on
        // whitespace.
        return OPCommandExecutor.getLocalCmdExecutor().executeCMDSync(getFinaleCommand(command), handler);
    }

    @Override
    public int executeCMDSync(String command, int timeoutInSec) throws Exception {
        return OPCommandExecutor.getLocalCmdExecutor().executeCMDSync(getFinaleCommand(command), timeoutInSec);
    }

    @Override
    public int executeCMDSync(List<String> commandList, OPProcessHandler handler, Map<String, String> envVariables) throws Exception {
        // The variables are set on the local process that starts the prefix command.
        return OPCommandExecutor.getLocalCmdExecutor().executeCMDSync(getFinaleCommand(commandList), handler, envVariables);
    }

    @Override
    public int executeCMDSync(List<String> commandList, int timeoutInSec) throws Exception {
        // The timeout is measured locally, on that prefix process.
        return OPCommandExecutor.getLocalCmdExecutor().executeCMDSync(getFinaleCommand(commandList), timeoutInSec);
    }

    @Override
    public int executeCMDSync(List<String> commandList, int timeoutInSec, Map<String, String> envVariables) throws Exception {
        return 0;
    }

    @Override
    public ProcessThread executeCMDAsync(List<String> commandList, OPProcessHandler handler) throws Exception {
        // The returned thread watches the local prefix process, so closing it destroys that
        // process.
        return OPCommandExecutor.getLocalCmdExecutor().executeCMDAsync(getFinaleCommand(commandList), handler);
    }

    @Override
    public ProcessThread executeCMDAsync(List<String> commandList, OPProcessHandler handler, Map<String, String> envVariables) throws Exception {
        return null;
    }

    @Override
    public ProcessThread executeCMDAsync(String command, OPProcessHandler handler) throws Exception {
        return OPCommandExecutor.getLocalCmdExecutor().executeCMDAsync(getFinaleCommand(command), handler);
    }

    private String getFinaleCommand(String command) {
        // Example: a prefix "ssh host" and the command "uptime" give "ssh host uptime".
        return sshConnectionCMDFetcher.get() + " " + command;
    }

    /**
     * ProcessBuilder treats each list element as one argument. The prefix is split on whitespace,
     * so a prefix such as "ssh host" becomes the separate elements ssh and host.
     */
    private List<String> getFinaleCommand(List<String> commandList) {
        String sshCommand = sshConnectionCMDFetcher.get();
        List<String> finalCommand = new ArrayList<>();
        // Trimming first keeps a leading space from yielding an empty first argument. Example:
        // "ssh -p 22 host" plus [ls, -l] gives [ssh, -p, 22, host, ls, -l].
        for (String part : sshCommand.trim().split("\\s+")) {
            finalCommand.add(part);
        }
        finalCommand.addAll(commandList);
        return finalCommand;
    }


}
