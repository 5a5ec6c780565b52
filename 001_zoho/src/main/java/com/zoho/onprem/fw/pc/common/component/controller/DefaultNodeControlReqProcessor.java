/*
 * Handles node-control requests by reading the "action" entry of a PCRequest, then stopping or
 * restarting the process through WrapperUtils, or answering PING with STATUS true. It is a
 * singleton reached through INSTANCE, and its processor name is the service name that
 * DefaultGRPCNodeController puts on its requests.
 */
package com.zoho.onprem.fw.pc.common.component.controller;

import com.zoho.onprem.fw.pc.core.communication.clientserver.RequestProcessor;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCRequest;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCResponse;
import com.zoho.onprem.fw.pc.core.components.grpc.util.GrpcUtil;
import com.zoho.onprem.fw.util.WrapperUtils;

public class DefaultNodeControlReqProcessor implements RequestProcessor<PCRequest, PCResponse> {

    public  static final DefaultNodeControlReqProcessor INSTANCE = new DefaultNodeControlReqProcessor();

    @Override
    public PCResponse processRequest(PCRequest request) throws Exception {
        // A request with no action entry is treated as "NONE", which takes the default branch and
        // gets STATUS false.
        String action = GrpcUtil.unpackAny(
                request.getReqBodyOrDefault("action", GrpcUtil.packAsAny("NONE")), String.class);
        switch (action) {
            case "STOP":
                WrapperUtils.stopNormally("Stopping the server as per request from client");
                break;
            case "RESTART":
                WrapperUtils.restart("Restarting the server as per request from client");
                break;
            case "PING":
                //send a reply to indicate that the server is active
                return PCResponse.newBuilder().putRespBody("STATUS", GrpcUtil.packAsAny(true)).build();
            default:
                //for unknown action status response with status as false
                return PCResponse.newBuilder().putRespBody("STATUS", GrpcUtil.packAsAny(false))
                        .putRespBody("ERROR", GrpcUtil.packAsAny("UNKNOWN_ACTION")).build();
        }
        // STOP and RESTART reply with an empty response once the wrapper call returns.
        return PCResponse.newBuilder().build();
    }

    public static String getProcessorName() {
        return "DEFAULT_NODE_CONTROL_REQ_PROCESSOR";
    }

    private DefaultNodeControlReqProcessor() {
    }

    public static DefaultNodeControlReqProcessor INSTANCE() {
        return INSTANCE;
    }
}
