/*
 * Controls another application node over gRPC by sending a PCRequest addressed to
 * DefaultNodeControlReqProcessor with an action of STOP, RESTART or PING. stop and restart ping
 * the target first, send the action only if it answered, then ping again to decide the result.
 * ping retries with a pause between attempts, and the transport itself lives in sendGRPCRequest,
 * which subclasses override; start is unsupported.
 */
package com.zoho.onprem.fw.pc.common.component.controller;

import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCRequest;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCResponse;
import com.zoho.onprem.fw.pc.core.components.general.config.PCDefaultAppNode;
import com.zoho.onprem.fw.pc.core.components.grpc.util.GrpcUtil;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;

public class DefaultGRPCNodeController<N extends PCDefaultAppNode> implements NodeController<Boolean, N> {
    private static final Integer PING_MAX_ATTEMPTS = 2;
    /**
     * With two attempts, an unreachable node costs two 5000 ms sleeps, about 10 s, before ping
     * returns false.
     */
    private static final Long PING_INTERVAL_IN_MILLIS = 5000L;

    @Override
    public Boolean start(N node) {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public Boolean stop(N node) throws Exception {
        validateAction(node);
        if (ping(node)) {
            PCRequest pcRequest = createPCRequest("STOP");
            sendGRPCRequest(node.getId(), pcRequest);
        }
        // True when the node no longer answers; a node that was already unreachable yields true
        // without STOP being sent.
        return !ping(node);
    }

    @Override
    public Boolean restart(N node) throws Exception {
        validateAction(node);
        if (ping(node)) {
            PCRequest pcRequest = createPCRequest("RESTART");
            sendGRPCRequest(node.getId(), pcRequest);
        }
        // The node is pinged right after RESTART is sent, so the result is whether it answers
        // within the retry window.
        return ping(node);
    }

    @Override
    public Boolean ping(N node) {
        boolean isReachable = false;
        for (int attempts = 0; attempts < PING_MAX_ATTEMPTS && !isReachable; attempts++) {
            try {
                PCRequest pcRequest = createPCRequest("PING");
                PCResponse response = sendGRPCRequest(node.getId(), pcRequest);
                // A response without a STATUS entry throws, lands in the catch and counts as an
                // unreachable attempt.
                isReachable = GrpcUtil.unpackAny(response.getRespBodyOrThrow("STATUS"), Boolean.class);
            } catch (Exception ex) {
                // a failed attempt counts as not reachable
            }

            if (!isReachable) {
                try {
                    //wait before the next attempt
                    Thread.sleep(PING_INTERVAL_IN_MILLIS);
                } catch (InterruptedException e) {
                    // ignored, the next attempt follows
                }
            }
        }
        return isReachable;
    }

    // Returns an empty response by default; subclasses supply the actual transport.
    protected PCResponse sendGRPCRequest(Long nodeId, PCRequest pcRequest) throws Exception {
        return PCResponse.getDefaultInstance();
    }

    private PCRequest createPCRequest(String action) {
        // The service name routes the request to DefaultNodeControlReqProcessor, which reads the
        // action from the "action" body entry.
        return PCRequest.newBuilder().setServiceName(DefaultNodeControlReqProcessor.getProcessorName())//No I18N
                .putReqBody("action", GrpcUtil.packAsAny(action))
                .build();
    }

    /**
     * Refuses the primary app node's id and the local node's id, so neither can be stopped or
     * restarted through this controller.
     */
    private void validateAction(N node) {
        if (node.getId().equals(PCAppDistribution.INSTANCE().getPrimaryAppNode().getId())) {
            throw new UnsupportedOperationException("Operation not supported for child nodes");
        } else if (node.getId().equals(PCAppDistribution.INSTANCE().getNodeId())) {
            throw new UnsupportedOperationException("Operation not supported for for the same node ");
        }
    }
}
