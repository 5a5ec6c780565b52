/*
 * Sends stop and restart commands to a remote node over a gRPC channel and turns the reply into a
 * boolean. Each action builds a blocking stub from the channel, sends the default request, and
 * unpacks the reply body into a String map. It succeeds only when that map's EXIT_VALUE entry is
 * "0". Failures go through handleException, which lets an unreachable channel end as false and
 * turns every other failure into an action-specific runtime error.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.controller;

import com.zoho.onprem.agent.nodecontroller.NodeController;
import com.zoho.onprem.agent.nodecontroller.io.NodeControllerRequest;
import com.zoho.onprem.agent.nodecontroller.io.NodeControllerResponse;
import com.zoho.onprem.agent.nodecontroller.io.NodeControllerServiceGrpc;
import com.zoho.onprem.agent.util.GrpcUtil;
import com.zoho.onprem.fw.pc.common.errorcode.PCRuntimeException;
import com.zoho.onprem.fw.pc.core.components.multiapp.errorcode.AppErrorCodes;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;

import io.grpc.StatusRuntimeException;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PCAppNodeController implements NodeController {
    private static final Logger LOGGER = Logger.getLogger(PCAppNodeController.class.getName());
    /**
     * Single instance handed out by getInstance; the class has no instance fields.
     */
    private static PCAppNodeController INSTANCE = new PCAppNodeController();

    public static PCAppNodeController getInstance() {
        return INSTANCE;
    }

    @Override
    public Boolean startNode(GrpcChannel grpcChannel) {
        throw new UnsupportedOperationException("START action not implemented");
    }

    @Override
    public Boolean stopNode(GrpcChannel grpcChannel) {
        try {
            LOGGER.log(Level.INFO, "[PC] Shutdown action invoked over channel {0}", new Object[] {grpcChannel.channelName()});
            NodeControllerServiceGrpc.NodeControllerServiceBlockingStub stub = grpcChannel.newStub(NodeControllerServiceGrpc::newBlockingStub);
            // Blocks until the remote node replies or the call fails with a gRPC status error.
            NodeControllerResponse response = stub.stopNode(NodeControllerRequest.getDefaultInstance());
            Map<String, String> respMap = GrpcUtil.unpackMapOfAnyObject(response.getRespBodyMap(), String.class);
            LOGGER.log(Level.INFO, "[PC] Shutdown Response for {0} is {1}", new Object[] {grpcChannel.channelName(), respMap.get("EXIT_VALUE")});
            // Any other exit value, for example "1", falls through to return false without
            // throwing.
            if (respMap.get("EXIT_VALUE").equals("0")) {
                return true;
            }
        }
        catch (Exception ex) {
            // The error to throw is built here, before handleException decides whether it is
            // needed.
            handleException(ex, AppErrorCodes.UNABLE_TO_STOP_APP_SERVER.getRuntimeError(ex, "Unable to stop App Server"), grpcChannel.channelName(), "shutdown");
        }
        return false;
    }

    @Override
    public Boolean restartNode(GrpcChannel grpcChannel) {
        try {
            LOGGER.log(Level.INFO, "[PC] Restart action invoked over channel {0}", new Object[] {grpcChannel.channelName()});
            NodeControllerServiceGrpc.NodeControllerServiceBlockingStub stub = grpcChannel.newStub(NodeControllerServiceGrpc::newBlockingStub);
            // Same flow as stopNode, using the restart RPC and the restart error code.
            NodeControllerResponse response = stub.restartNode(NodeControllerRequest.getDefaultInstance());
            Map<String, String> respMap = GrpcUtil.unpackMapOfAnyObject(response.getRespBodyMap(), String.class);
            LOGGER.log(Level.INFO, "[PC] Restart Response for {0} is {1}", new Object[] {grpcChannel.channelName(), respMap.get("EXIT_VALUE")});
            if (respMap.get("EXIT_VALUE").equals("0")) {
                return true;
            }
        }
        catch(Exception ex) {
            handleException(ex, AppErrorCodes.UNABLE_TO_RESTART_APP_SERVER.getRuntimeError(ex, "Unable to restart App Server"), grpcChannel.channelName(), "restart");
        }
        return false;
    }

    /**
     * Only a StatusRuntimeException whose message contains "UNAVAILABLE:" is logged and swallowed,
     * so the caller returns false. For example, a node whose gRPC server is down yields false. A
     * remote error with another status, or any non-gRPC exception, propagates as the given runtime
     * exception.
     */
    private void handleException(Exception ex, PCRuntimeException runtimeException, String channelName, String action) {
        LOGGER.log(Level.INFO, "[PC] Exception {0}", new Object[] {ex});
        if(ex instanceof StatusRuntimeException) {
            if (ex.getMessage().contains("UNAVAILABLE:")) {
                LOGGER.log(Level.INFO, "[PC] Unable to {0} server over channel {1}, Channel is unreachable", new Object[] {action, channelName});
            }
            else {
                throw runtimeException;
            }
        }
        else {
            throw runtimeException;
        }
    }
}
