/*
 * Holds the shared start and stop logic for a controller process, leaving the launch command, the
 * home path and the start gate to subclasses. start and forceStop hand a launched ProcessThread to
 * awaitForProcess. It polls a condition once a second until the condition holds, the process dies
 * or the port-check timeout passes, and it keeps the thread in a static map only while waiting. A
 * server-shutdown subscription set up in the constructor walks that map and closes each waiting
 * startup thread. If that process is still alive, it runs the shutdown script and waits for the
 * startup process to exit.
 */
package com.zoho.onprem.fw.controller.node;

import com.adventnet.mfw.message.Messenger;
import com.zoho.onprem.fw.controller.ControllerAPI;
import com.zoho.onprem.fw.controller.ControllerNodeService;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCRequest;
import com.zoho.onprem.fw.pc.core.components.grpc.util.GrpcUtil;
import com.zoho.onprem.fw.pc.error.ControllerErrorCodes;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.process.ProcessThread;
import com.zoho.onprem.fw.util.ThreadUtils;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

abstract class AbstractController implements Controller {

    private static final Logger LOGGER = Logger.getLogger(AbstractController.class.getName());

    /**
     * Keyed by node and shared by all instances; it holds each process thread only for the
     * duration of an awaitForProcess call.
     */
    private static final Map<ControllerNode, ProcessThread> RUNNING_PROCESS = new ConcurrentHashMap<>();

    AbstractController() {
        // The filter passes only Properties messages whose TopicName property equals
        // SERVER_SHUTDOWN_NOTIFICATION.
        CodeBlockExecutor.runAsUnchecked(() -> Messenger.subscribe("SERVER_SHUTDOWN_NOTIFICATION",
                msg -> RUNNING_PROCESS.forEach((controllerNode, startupProcessThread) -> {
                    startupProcessThread.close();

                    // A process still alive after close gets the shutdown script; success is
                    // judged by the startup process exiting, not by a ping.
                    if (startupProcessThread.isProcessAlive()) {
                        CodeBlockExecutor.runAsUnchecked(() -> {
                            Optional<ProcessThread> shutdownProcessThread = invokeShutdownScript(controllerNode);
                            shutdownProcessThread.ifPresent(
                                    processThread -> awaitForProcess(processThread, controllerNode, cNode -> {
                                        if (!startupProcessThread.isProcessAlive()) {
                                            LOGGER.log(Level.INFO, "{0} Controller stopped Successfully", getDefaultLogMessage(controllerNode));
                                            return true;
                                        }
                                        return false;
                                    }));
                        });
                    }
                }),
                true,
                object -> object instanceof Properties &&
                        ((Properties) object).getProperty("TopicName").equals("SERVER_SHUTDOWN_NOTIFICATION"))
        );
    }

    @Override
    public void start(@Nonnull ControllerNode controllerNode) throws Exception {
        // A node that already answers ping is left alone, and if canStartController is false
        // nothing happens and no error is raised.
        if (controllerNode.ping()) {
            LOGGER.log(Level.INFO, "{0} Controller is already running", getDefaultLogMessage(controllerNode));
        } else if (canStartController()) {
            int port = controllerNode.getNodeConnDetails().getPort();
            LOGGER.log(Level.INFO, "{0} Going to start Controller on port {1}", new Object[]{getDefaultLogMessage(controllerNode), port});
            // Success means the node answered ping before the startup process ended or the timeout
            // elapsed; otherwise a runtime error carrying the port is thrown.
            boolean status = awaitForProcess(invokeStartupScript(controllerNode), controllerNode, cNode -> {
               if (cNode.ping()) {
                   LOGGER.log(Level.INFO, "{0} Controller Started Successfully on port {1}", new Object[]{getDefaultLogMessage(controllerNode), port});
                   return true;
               }
               return false;
            });
            if (!status) {
                LOGGER.log(Level.SEVERE, "{0} Unable to start the Controller, port {1}", new Object[]{getDefaultLogMessage(controllerNode), port});
                throw ControllerErrorCodes.UNABLE_TO_START_THE_CONTROLLER.
                        getRuntimeError("Unable to start controller, port :: " + port);
            }
        }
    }

    protected final boolean awaitForProcess(@Nonnull ProcessThread processThread, @Nonnull ControllerNode controllerNode, @Nonnull Predicate<ControllerNode> predicate) {
        // Put replaces any earlier thread for the same node. The finally block removes the entry
        // and closes the thread however the wait ended: success, exit, timeout or exception.
        RUNNING_PROCESS.put(controllerNode, processThread);
        // controllerNode may be replaced inside the loop, so the original reference is kept as the
        // map key for removal.
        final ControllerNode trackedNode = controllerNode;
        long startTime = System.currentTimeMillis();
        boolean status = false;
        int timeLimit = getPortCheckTimeout();
        // With the default of 180 seconds this gives 180000 ms.
        long timeout = TimeUnit.MILLISECONDS.convert(timeLimit, TimeUnit.SECONDS);

        try {
        while (processThread.isProcessAlive() && (System.currentTimeMillis() - startTime) < timeout) {
            ThreadUtils.sleepSilently(1, TimeUnit.SECONDS);
            // The sleep comes before the first test, so even an immediate success costs one
            // second.
            if (predicate.test(controllerNode)) {
                status = true;
                break;
            }
            // Nodes with id -1 are never refetched; others are reloaded from ControllerSettings so
            // the predicate sees current details.
            if (controllerNode.getId() != -1L) {
                controllerNode = ControllerAPI.INSTANCE().getControllerSettings().getControllerNode(controllerNode.getId());
            }
        }
        // Logged only when the loop ended by running out of time, not when the process exited
        // early.
        if (!status && (timeout < (System.currentTimeMillis() - startTime))) {
            LOGGER.log(Level.SEVERE, "{0} ColDB controller process killed due to exceeding allowed time limit to run process. time limit in sec :: {1}", new Object[]{ getDefaultLogMessage(controllerNode), timeLimit });
        }
        } finally {
        processThread.close();
        RUNNING_PROCESS.remove(trackedNode);
        }
        return status;
    }

    private boolean shutdownControllerSilently(ControllerNode controllerNode) {
        try {
            return shutdownController(controllerNode);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Graceful controller shutdown failed", e);
            return false;
        }
    }

    @Override
    public void stop(@Nonnull ControllerNode controllerNode) {
       CodeBlockExecutor.executeSilently((ThrowableBlockExecutor) () -> {
           // Force stop runs when a live node fails to shut down gracefully. Otherwise a leftover
           // bin/server_started.lock under the controller home also triggers it, which covers a
           // node that no longer answers ping.
           if (controllerNode.ping() && !shutdownControllerSilently(controllerNode)) {
               forceStop(controllerNode);
           } else {
               Path lockFilePath = getControllerHomePath().resolve("bin").resolve("server_started.lock");

               if (Files.exists(lockFilePath)) {
                   forceStop(controllerNode);
               }
           }
       });
    }

    protected boolean shutdownController(ControllerNode controllerNode) throws Exception {
        PCRequest request = PCRequest.newBuilder()
                .setServiceName("CONTROLLER_SERVICE")
                .putReqBody("action", GrpcUtil.packAsAny("shutdown"))
                .build();
        ControllerNodeService.INSTANCE().getRequestDispatcher().sendReq(controllerNode, request);
        LOGGER.log(Level.INFO, "[PC] Sending gRPC Request to SHUTDOWN the controller");

        int timeLimit = getPortCheckTimeout();
        long startTime = System.currentTimeMillis();
        long timeout = TimeUnit.MILLISECONDS.convert(timeLimit, TimeUnit.SECONDS);

        // Polls ping once a second, up to the port-check timeout. The result comes from a final
        // ping, so a node that stops just after the deadline still counts as stopped.
        while (controllerNode.ping() && (System.currentTimeMillis() - startTime) < timeout) {
            ThreadUtils.sleepSilently(1, TimeUnit.SECONDS);
        }

        return !controllerNode.ping();
    }

    protected void forceStop(ControllerNode controllerNode) throws Exception {
        // With the base class's empty Optional this does nothing; a subclass that returns a
        // process gets a wait that lasts until ping fails.
        invokeShutdownScript(controllerNode).ifPresent(processThread -> CodeBlockExecutor.runAsUnchecked(() -> awaitForProcess(processThread, controllerNode, cNode -> {
            int port = cNode.getNodeConnDetails().getPort();
            if (!controllerNode.ping()) {
                LOGGER.log(Level.INFO, "{0} Controller stopped Successfully", getDefaultLogMessage(controllerNode));
                return true;
            }
            LOGGER.log(Level.SEVERE, "{0} Unable to stop the controller running on port {1}", new Object[]{controllerNode, port});
            return false;
        })));
    }

    @Nonnull
    protected Optional<ProcessThread> invokeShutdownScript(ControllerNode controllerNode) throws Exception {
        return Optional.empty();
    }

    protected final int getPortCheckTimeout() {
        // A value in seconds, read from the config on every call; 180 if unset.
        return PCUtil.getConfig().getInt("coldb.controller.portcheck.timeout", 180);
    }

    @Nonnull
    protected abstract ProcessThread invokeStartupScript(ControllerNode controllerNode) throws Exception;

    @Nonnull
    protected abstract Path getControllerHomePath();

    protected abstract boolean canStartController();
}
