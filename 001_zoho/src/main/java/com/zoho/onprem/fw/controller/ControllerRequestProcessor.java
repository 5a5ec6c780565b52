/*
 * Singleton processor for gRPC requests addressed to the controller service. It reads the String
 * packed under the "action" request key and dispatches on it. "shutdown" schedules a normal stop
 * and answers with an empty response. "ping" reports the controller, column DB, primary DB and
 * primary app statuses. Any other action raises an unsupported-action error.
 */
package com.zoho.onprem.fw.controller;

import com.zoho.onprem.fw.pc.common.component.task.monitor.ActiveStatus;
import com.zoho.onprem.fw.pc.common.inmemory.task.InMemoryTaskExecutor;
import com.zoho.onprem.fw.pc.core.communication.clientserver.RequestProcessor;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCRequest;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCResponse;
import com.zoho.onprem.fw.pc.core.components.general.config.PCDefaultNode;
import com.zoho.onprem.fw.pc.core.components.grpc.util.GrpcUtil;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBNode;
import com.zoho.onprem.fw.pc.error.ControllerErrorCodes;
import com.zoho.onprem.fw.util.WrapperUtils;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

class ControllerRequestProcessor implements RequestProcessor<PCRequest, PCResponse> {

    private static final Logger LOGGER = Logger.getLogger(ControllerRequestProcessor.class.getName());
    private static final ControllerRequestProcessor INSTANCE = new ControllerRequestProcessor();
    @Override
    public PCResponse processRequest(PCRequest request) throws Exception {
        String action = GrpcUtil.unpackAny(request.getReqBodyOrThrow("action"), String.class);

        switch (action)
        {
            case "shutdown" :
                LOGGER.log(Level.INFO, "[PC][GRPC] gRPC REQUEST RECEIVED for SHUTDOWN action");
                LOGGER.log(Level.INFO , "[PC][GRPC] #### INITIATING SHUTDOWN CALL AS PER gRPC request. ####");
                // The stop runs on the in-memory executor two seconds later, so this method
                // returns its empty response before shutdown begins.
                InMemoryTaskExecutor.getExecutor().schedule(() -> WrapperUtils.stopNormally("Controller shutdown initiated via gRPC request"),
                        2, TimeUnit.SECONDS);
                return PCResponse.getDefaultInstance();
            case "ping" :
                LOGGER.log(Level.FINE, "[PC][GRPC] gRPC REQUEST RECEIVED for PING action.");
                return getPingResp();
            // For example, an action of "restart" reaches this branch and throws
            // UNSUPPORTED_REQUEST_ACTION.
            default : throw ControllerErrorCodes.UNSUPPORTED_REQUEST_ACTION.getRuntimeError("[COLDB] Unsupported request action, action type -> "+action);
        }
    }

    private PCResponse getPingResp()
    {
        // The primary nodes are looked up on each ping, so the reply reflects the current
        // distribution.
        DBNode primaryDBNode = PCAppDistribution.INSTANCE().getPrimaryDBNode();
        PCAppNode primaryAppNode = PCAppDistribution.INSTANCE().getPrimaryAppNode();

        return PCResponse.newBuilder()
                .putRespBody("controllerStatus", GrpcUtil.packAsAny(true)) // always reported as up
                .putRespBody("colDBStatus", GrpcUtil.packAsAny(true)) // always reported as up
                .putRespBody("primaryDBStatus", GrpcUtil.packAsAny(getStatus(primaryDBNode)))
                .putRespBody("primaryAppStatus", GrpcUtil.packAsAny(getStatus(primaryAppNode)))
                .build();
    }

    private boolean getStatus(PCDefaultNode node){
        // True only when the node's reachability status is ACTIVE; any other status, or an empty
        // result from the silent executor when the lookup throws, yields false.
        return NullSafeExecutor.tryGet(CodeBlockExecutor.executeSilently(node::getReachabilityStatus), reachabilityStatus -> reachabilityStatus == ActiveStatus.ACTIVE).orElse(false);
    }

    /**
     * Private so that INSTANCE stays the only processor.
     */
    private ControllerRequestProcessor() {}
    public static ControllerRequestProcessor INSTANCE() {
        return INSTANCE;
    }
}
