/*
 * Answers a request by pinging the primary database node and returning the boolean result under
 * the key "dbConnectionStatus". The request body is ignored, and any failure is reported as false.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.clientserver;

import com.zoho.onprem.fw.pc.core.communication.clientserver.RequestProcessor;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCRequest;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCResponse;
import com.zoho.onprem.fw.pc.core.components.grpc.util.GrpcUtil;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Database connection and primary database node ping functionality is based on RequestProcessor<T as PCRequest,V as PCResponse>.
 */
public class DBConnectionCheckProcessor implements RequestProcessor<PCRequest,PCResponse> {

    private static final Logger LOGGER = Logger.getLogger(DBConnectionCheckProcessor.class.getName());

    private static final DBConnectionCheckProcessor INSTANCE = new DBConnectionCheckProcessor();

    @Override
    public PCResponse processRequest(PCRequest req) throws Exception{
        // The request is not read, so every call yields a response with exactly this one entry,
        // computed fresh on each call.
        return PCResponse.newBuilder()
                .putRespBody("dbConnectionStatus", GrpcUtil.packAsAny(checkPrimaryDBConnection()))
                .build();
    }

    private boolean checkPrimaryDBConnection() {
        // Any exception from looking up the primary node or from its ping is logged at SEVERE and
        // turned into false, so the caller cannot tell an unreachable node from a failed lookup.
        try {
            return PCAppDistribution.INSTANCE().getPrimaryDBNode().ping();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "", e);
            return false;
        }
    }

    /**
     * Shared instance, created when the class is first loaded.
     */
    public static DBConnectionCheckProcessor INSTANCE() {
        return INSTANCE;
    }
}
