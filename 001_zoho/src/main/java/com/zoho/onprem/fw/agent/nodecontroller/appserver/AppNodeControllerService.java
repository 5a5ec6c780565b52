/*
 * gRPC node controller service that stops or restarts the local app node on request. Each handler
 * schedules the wrapper stop or restart five seconds later on a new single-thread scheduler. It
 * then calls PCGrpcFileTransfer's shared-node fetch with default file sync info and replies with
 * exit value 0. The reply is sent without waiting for the delayed stop or restart.
 */
package com.zoho.onprem.fw.agent.nodecontroller.appserver;

import com.zoho.onprem.agent.nodecontroller.io.NodeControllerRequest;
import com.zoho.onprem.agent.nodecontroller.io.NodeControllerResponse;
import com.zoho.onprem.agent.nodecontroller.io.NodeControllerServiceGrpc;
import com.zoho.onprem.agent.util.GrpcUtil;
import com.zoho.onprem.fw.filesync.interfaces.FileSyncInfo;
import com.zoho.onprem.fw.pc.common.filesync.PCGrpcFileTransfer;
import com.zoho.onprem.fw.util.WrapperUtils;

import io.grpc.stub.StreamObserver;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppNodeControllerService extends NodeControllerServiceGrpc.NodeControllerServiceImplBase {

    private static final Logger LOGGER = Logger.getLogger(AppNodeControllerService.class.getName());

    @Override
    public void startNode(NodeControllerRequest request, StreamObserver<NodeControllerResponse> responseObserver) {
    }

    @Override
    public void stopNode(NodeControllerRequest request, StreamObserver<NodeControllerResponse> responseObserver) {

        LOGGER.log(Level.INFO, "[AGENT] ### STOPPING APP NODE ###");
        // The five-second delay gives the response below time to be sent before the wrapper stops
        // the process.
        Executors.newScheduledThreadPool(1).schedule(() -> {
            WrapperUtils.stopNormally("Stopping the node as per request");
        }, 5, TimeUnit.SECONDS);
        PCGrpcFileTransfer.getInstance().getFromSharedNode(FileSyncInfo.getDefaultFileSyncInfo(""),"");
        responseObserver.onNext(getResponse(0));
        responseObserver.onCompleted();
    }

    @Override
    public void restartNode(NodeControllerRequest request, StreamObserver<NodeControllerResponse> responseObserver) {
        LOGGER.log(Level.INFO, "[AGENT] ### RESTARTING APP NODE ###");
        Executors.newScheduledThreadPool(1).schedule(() -> {
            WrapperUtils.restart("Restarting the node as per request");
        }, 5, TimeUnit.SECONDS);
        PCGrpcFileTransfer.getInstance().getFromSharedNode(FileSyncInfo.getDefaultFileSyncInfo(""),"");
        responseObserver.onNext(getResponse(0));
        responseObserver.onCompleted();
    }

    /**
     * Packs the given exit code as the EXIT_VALUE entry; both handlers pass 0.
     */
    public NodeControllerResponse getResponse(Integer exitCode){
        return NodeControllerResponse.newBuilder()
                .putRespBody("EXIT_VALUE", GrpcUtil.packAsInteger(exitCode))
                .build();
    }
}
