/*
 * Handles license requests on a non-primary app, dispatching on the request's "action" entry.
 * Unpacking the action, validating and dispatching run in that order, so a primary app refuses
 * even restart requests. A downgrade goes to the subclass, and a restart restarts the server
 * through WrapperUtils and replies with success. Any other action goes to processOtherActions,
 * which rejects it unless overridden.
 */
package com.zoho.onprem.fw.pc.core.components.license;

import com.zoho.onprem.fw.pc.core.communication.clientserver.RequestProcessor;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCRequest;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCResponse;
import com.zoho.onprem.fw.pc.core.components.grpc.util.GrpcUtil;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.util.WrapperUtils;

public abstract class AbstractLicenseReqProcessor implements RequestProcessor<PCRequest, PCResponse> {

    private static final String ACTION_DOWNGRADE = "downgrade";
    private static final String ACTION_RESTART = "restart";
    private static final String STATUS_KEY = "status";
    private static final String MESSAGE_KEY = "message";

    @Override
    public final PCResponse processRequest(PCRequest request) throws Exception {
        try {
            // A missing action defaults to "none", which matches neither built-in action and falls
            // through to processOtherActions.
            String action = GrpcUtil.unpackAny(
                    request.getReqBodyOrDefault("action", GrpcUtil.packAsAny("none")),
                    String.class
            );
            // Additional validation if needed
            validateRequest(request);
            if (ACTION_DOWNGRADE.equals(action)) {
                return performDowngrade();
            } else if(ACTION_RESTART.equals(action)){
                WrapperUtils.restart("Restarting the server as per request from client");
                return createResponse(true, "");
            }
            else{
                // Handle other actions
                return processOtherActions(request);
            }
        } catch (Exception ex) {
            // Every failure, including the IllegalAccessException from validation, reaches the
            // caller as a RuntimeException.
            throw new RuntimeException(ex);
        }
    }

    protected void validateRequest(PCRequest request) throws IllegalAccessException {
        if (PCAppDistribution.INSTANCE().isPrimaryApp()) {
            throw new IllegalAccessException("License request cannot be processed from parent server");
        }
    }

    protected PCResponse processOtherActions(PCRequest request) {
        // Override if needed for additional actions
        throw new UnsupportedOperationException("Process not found");
    }

    /**
     * Replies carry a boolean under "status" and a string under "message".
     */
    protected PCResponse createResponse(boolean status, String message) {
        return PCResponse.newBuilder()
                .putRespBody(STATUS_KEY, GrpcUtil.packAsAny(status))
                .putRespBody(MESSAGE_KEY, GrpcUtil.packAsAny(message))
                .build();
    }

    protected abstract PCResponse performDowngrade();
}
