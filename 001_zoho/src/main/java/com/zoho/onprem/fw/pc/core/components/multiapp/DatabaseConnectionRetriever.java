/*
 * For one app node, asks that node through the request dispatcher whether its database connection
 * works. If the reply says it does not, it sends a second request carrying the primary database
 * node, so that node can restore its connection. Both calls rethrow checked exceptions unchecked,
 * and the second reply is ignored.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp;

import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCRequest;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCResponse;
import com.zoho.onprem.fw.pc.core.components.general.config.PCDefaultAppNode;
import com.zoho.onprem.fw.pc.core.components.grpc.util.GrpcUtil;
import com.zoho.onprem.fw.pc.core.components.multiapp.clientserver.PCRequestDispatcher;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

public abstract class DatabaseConnectionRetriever<N extends PCDefaultAppNode> extends ConnectionRetriever<N> {
    @Override
    protected void start(N appNode) {

        PCRequest request = PCRequest.newBuilder()
                .setServiceName("DB_CONNECTION_CHECKER")
                .build();
        PCResponse response = CodeBlockExecutor.getWithUncheckedException(() -> PCRequestDispatcher.INSTANCE().sendReq(appNode.getId(), request));
        // The reply must carry a dbConnectionStatus entry holding a packed Boolean; it is unboxed
        // in the test below.
        Boolean dbConnectionStatus = GrpcUtil.unpackAny(response.getRespBodyOrThrow("dbConnectionStatus"), Boolean.class);

        // Only a false status sends the retrieval request; a true status ends after one round
        // trip. The primary database node is read at the moment the request is built.
        if (!dbConnectionStatus) {
            PCRequest retrievalRequest = PCRequest.newBuilder()
                    .setServiceName("DB_CONNECTION_RETRIEVER")
                    .putReqBody("dbNode", GrpcUtil.packAsAny(PCAppDistribution.INSTANCE().getPrimaryDBNode()))
                    .build();
            CodeBlockExecutor.getWithUncheckedException(() -> PCRequestDispatcher.INSTANCE().sendReq(appNode.getId(), retrievalRequest));
        }

    }
}
