/*
 * Runs operating system commands on this machine, choosing Windows or Unix tools to look up and
 * kill processes. Synchronous paths build a Process, from a string through Runtime.exec or from an
 * argument list through ProcessBuilder. Each then passes through handleProcess, which lets a
 * handler read the streams or simply waits, enforces the timeout in seconds and destroys the
 * process before returning. Asynchronous calls instead hand the process to a started
 * LocalProcessThread. One instance is created eagerly and shared through INSTANCE().
 */
package com.zoho.onprem.fw.process;

import com.zoho.onprem.fw.errorcode.impl.CommonErrorCodes;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.SystemUtils;

class LocalCommandExecutor implements OPCommandExecutor {
    private static final Logger LOGGER = Logger.getLogger(LocalCommandExecutor.class.getName());
    /**
     * Built during class initialisation; the private constructor keeps it the only instance.
     */
    private static final LocalCommandExecutor INSTANCE = create();

    @Override
    public boolean isProcessRunning(String processName) throws Exception {
        // A pid of -1 means any process whose name matches.
        return isProcessRunning(processName, -1);
    }

    @Override
    public boolean isProcessRunning(String processName, int pid) throws Exception {
        // pgrep -l prints each match as its PID and name, while tasklist prints every running
        // task, so on Windows the name filter below does the matching. The "--" stops pgrep from
        // reading a name that starts with a dash as an option.
        List<String> commandList = SystemUtils.IS_OS_WINDOWS ? Arrays.asList("C:\\Windows\\System32\\cmd.exe", "/c", "tasklist.exe") : Arrays.asList("pgrep", "-l", "--", processName);
        // The handler is a lambda, so the result is passed out through a final holder.
        final AtomicBoolean isRunning = new AtomicBoolean(Boolean.FALSE);
        executeCMD(commandList,
                (process -> {
                    try (BufferedReader buffReader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                        // A line counts when it contains the name and, unless pid is -1, the
                        // decimal PID text. The flag is read only after executeCMD returns, by
                        // which time the handler has finished.
                        final boolean b = buffReader.lines().anyMatch(task -> task.contains(processName) && (pid == -1 || task.contains(String.valueOf(pid))));
                        isRunning.set(b);
                    }
                }),
                getDefaultTimeout());
        return isRunning.get();
    }

    @Override
    public void killProcessByName(String processName, boolean forceKill) throws Exception {
        List<String> commandList = new ArrayList<>();
        if (SystemUtils.IS_OS_WINDOWS) {
            commandList.add("C:\\Windows\\System32\\taskkill.exe");
            commandList.add("/IM");
            commandList.add(processName);
            // /F forces termination on Windows; on Unix, -9 sends SIGKILL instead of the default
            // SIGTERM.
            if (forceKill) {
                commandList.add("/F");
            }
        } else {
            commandList.add("pkill");
            if (forceKill) {
                commandList.add("-9");
            }
            commandList.add("--");
            commandList.add(processName);
        }
        // With no handler, handleProcess waits up to the 40 second default, and the exit code is
        // only logged.
        executeCMD(commandList, (OPCommandExecutor.OPProcessHandler) null, getDefaultTimeout());
    }

    @Override
    public void killProcessByPID(int pid, boolean forceKill) throws Exception {
        List<String> commandList;
        if (SystemUtils.IS_OS_WINDOWS) {
            // /T also ends child processes started by the target; the whole command goes to
            // cmd.exe as a single string.
            commandList = Arrays.asList("C:\\Windows\\System32\\cmd.exe", "/c", "Taskkill /PID " + pid + " /T" + (forceKill ? " /F" : ""));
        } else {
            // Example: pid 123 with forceKill gives "kill -9 123", run by bash.
            commandList = Arrays.asList("/bin/bash", "-c", "kill" + (forceKill ? " -9 " : " ") + pid);
        }
        executeCMD(commandList, (OPCommandExecutor.OPProcessHandler) null, getDefaultTimeout());
    }

    @Override
    public void killProcessByPort(int port, boolean forceKill) throws Exception {
        if (SystemUtils.IS_OS_WINDOWS) {
            // Keeps netstat lines that contain the port text and LISTEN; only the first such line
            // is used below.
            final String command = "C:\\Windows\\System32\\cmd.exe /c netstat -ano | findstr \"" + port + "\" | findstr \"LISTEN\"";
            executeCMD(command, (process -> {
                try (BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    if ((line = stdInput.readLine()) != null) {
                        // The PID is the last column of the netstat line
                        killProcessByPID(Integer.parseInt(line.substring(line.lastIndexOf(" ")).trim()), forceKill);
                    }
                }
            }), getDefaultTimeout());
        } else {
            // lsof lists listening TCP sockets on the port, awk skips its header row and prints
            // the PID column, and the shell substitutes those PIDs into kill. When nothing
            // listens, kill receives no PID.
            final String killCommand = "kill " + (forceKill ? "-9" : "") + " $(lsof -i :" + port + " -sTCP:LISTEN |awk 'NR > 1 {print $2}')";
            final List<String> commandList = Arrays.asList("/bin/bash", "-c", killCommand);
            executeCMD(commandList, (OPCommandExecutor.OPProcessHandler) null, getDefaultTimeout());
        }
    }

    @Override
    public int executeCMDSync(String command, OPCommandExecutor.OPProcessHandler handler) throws Exception {
        // Runtime.exec splits the string on whitespace without honouring quotes. A timeout of -1
        // means no timeout check, and unlike the other paths the exit code is not logged.
        Process process = Runtime.getRuntime().exec(command);
        return handleProcess(process, handler, -1);
    }

    @Override
    public int executeCMDSync(String command, int timeout) throws Exception {
        return executeCMD(command, null, timeout);
    }

    @Override
    public int executeCMDSync(List<String> commandList, OPCommandExecutor.OPProcessHandler handler, Map<String, String> envVariables) throws Exception {
        return executeCMD(commandList, handler, -1, envVariables);
    }

    @Override
    public int executeCMDSync(List<String> commandList, int timeout) throws Exception {
        return executeCMD(commandList, null, timeout);
    }

    @Override
    public int executeCMDSync(List<String> commandList, int timeout, Map<String, String> envVariables) throws Exception {
        return executeCMD(commandList, null, timeout, envVariables);
    }

    private static int executeCMD(String command, OPCommandExecutor.OPProcessHandler handler, int timeout) throws Exception {
        LOGGER.log(Level.FINE, "Going to execute command -> {0}", command);
        final int exitVal = handleProcess(Runtime.getRuntime().exec(command), handler, timeout);
        printLog(exitVal, command);
        return exitVal;
    }

    private static int executeCMD(List<String> commandList, OPCommandExecutor.OPProcessHandler handler, int timeout) throws Exception {
        return executeCMD(commandList, handler, timeout, null);
    }

    private static int executeCMD(List<String> commandList, OPCommandExecutor.OPProcessHandler handler, int timeout, final Map<String, String> envVariables) throws Exception {
        LOGGER.log(Level.FINE, "Going to execute command -> {0}", commandList);
        final ProcessBuilder processBuilder = new ProcessBuilder().command(commandList);
        // The child starts from a copy of this process's environment; the given entries are added
        // to it or override it.
        if (envVariables != null && !envVariables.isEmpty()) {
            processBuilder.environment().putAll(envVariables);
        }
        final Process process = processBuilder.start();
        int exitVal = handleProcess(process, handler, timeout);
        printLog(exitVal, commandList.toString());
        return exitVal;
    }

    /**
     * Without a handler, -1 waits without limit and other values wait at most that many seconds;
     * with a handler, the handler alone decides how long to wait. The timeout check below applies
     * only to positive values and runs after the wait or the handler ends.
     */
    private static int handleProcess(final Process process, OPCommandExecutor.OPProcessHandler handler, int execTimeoutInSec) throws Exception {
        try {
            final long startTime = System.currentTimeMillis();
            if (handler != null) {
                final OPProcess localProcess = new LocalProcess(process);
                handler.handleProcess(localProcess);
            } else {
                if (execTimeoutInSec == -1) {
                    process.waitFor();
                } else {
                    // A timed-out wait returns false and leaves the process running for the check
                    // below.
                    process.waitFor(execTimeoutInSec, TimeUnit.SECONDS);
                }
            }

            // Elapsed time is truncated to whole seconds and must reach the limit. With 40 s, a
            // wait ending at 40.3 s gives 40, so the error is thrown.
            if (0 < execTimeoutInSec && process.isAlive() && (execTimeoutInSec <= TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - startTime))) {
                throw CommonErrorCodes.PROCESS_TIMEOUT_ERROR.getRuntimeError("Process has exited due to exceed execution timeout.");
            }

            // -1 stands for a process still running, for example when a handler returned early and
            // no positive timeout applied.
            return process.isAlive() ? -1 : process.exitValue();
        } finally {
            LOGGER.log(Level.FINE, "Destroying a Local process, process id -> {0}", process.pid());
            // Runs on every exit, including the timeout error, so termination is requested for the
            // process in each case.
            process.destroy();
        }
    }

    @Override
    public ProcessThread executeCMDAsync(List<String> commandList, OPCommandExecutor.OPProcessHandler handler) throws Exception {
        return executeCMDAsync(commandList, handler, null);
    }

    @Override
    public ProcessThread executeCMDAsync(List<String> commandList, OPCommandExecutor.OPProcessHandler handler, Map<String, String> envVariables) throws Exception {
        ProcessBuilder processBuilder = new ProcessBuilder(commandList);
        if (envVariables != null && !envVariables.isEmpty()) {
            processBuilder.environment().putAll(envVariables);
        }
        Process process = processBuilder.start();
        // The thread owns the process from here: it runs the handler and then destroys the process
        // via close.
        ProcessThread processThread = LocalProcessThread.createProcessThread(process, handler);
        processThread.start();
        return processThread;
    }

    @Override
    public ProcessThread executeCMDAsync(String command, OPCommandExecutor.OPProcessHandler handler) throws Exception {
        // As with the synchronous string form, Runtime.exec splits the command on whitespace.
        Process process = Runtime.getRuntime().exec(command);
        ProcessThread processThread = LocalProcessThread.createProcessThread(process, handler);
        processThread.start();
        return processThread;
    }

    private static void printLog(int exitVal, String command) {
        if (exitVal == 0) {
            LOGGER.log(Level.FINE, "Command executed successfully. command -> {0}", command);
        } else {
            LOGGER.log(Level.SEVERE, "Command exited with exit value {0}. command -> {1}", new Object[]{exitVal, command});
        }
    }

    public static int getDefaultTimeout() {
        // In seconds; used by the process lookup and kill helpers.
        return 40;
    }

    private LocalCommandExecutor() {
    }

    private static LocalCommandExecutor create() {
        return new LocalCommandExecutor();
    }

    static LocalCommandExecutor INSTANCE() {
        return INSTANCE;
    }

    /**
     * Adapts a Process to OPProcess by delegation; getProcess exposes the wrapped Process to
     * LocalProcessThread.
     */
    public static class LocalProcess implements OPProcess {
        private final Process process;

        public Process getProcess() {
            return this.process;
        }

        public LocalProcess(Process process) {
            this.process = process;
        }

        @Override
        public InputStream getInputStream() {
            return this.process.getInputStream();
        }

        @Override
        public InputStream getErrorStream() {
            return this.process.getErrorStream();
        }

        @Override
        public OutputStream getOutputStream() {
            return this.process.getOutputStream();
        }

        @Override
        public int waitFor() throws InterruptedException {
             return this.process.waitFor();
        }

        @Override
        public boolean waitFor(long timeout, TimeUnit timeUnit) throws InterruptedException {
            return this.process.waitFor(timeout, timeUnit);
        }
    }
}
