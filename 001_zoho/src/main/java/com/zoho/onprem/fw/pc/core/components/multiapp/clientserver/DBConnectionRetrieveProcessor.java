/*
 * Takes a database node from the request, rewrites the host and port in database_params.conf to
 * point at it, then pings it and returns the result under "dbConnection". The file update runs
 * first, but a failure there is only logged, so the ping and response still happen.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.clientserver;

import com.zoho.onprem.fw.pc.core.communication.clientserver.RequestProcessor;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCRequest;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCResponse;
import com.zoho.onprem.fw.pc.core.components.grpc.util.GrpcUtil;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBNode;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.util.FileUtils;

import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stores the received database node's address in database_params.conf and pings that node,
 * based on RequestProcessor<T as PCRequest,V as PCResponse>.
 */
public class DBConnectionRetrieveProcessor implements RequestProcessor<PCRequest,PCResponse> {
    private static final Logger LOGGER = Logger.getLogger(DBConnectionRetrieveProcessor.class.getName());

    private static final DBConnectionRetrieveProcessor INSTANCE = new DBConnectionRetrieveProcessor();

    @Override
    public PCResponse processRequest(PCRequest req) throws Exception {
        // The protobuf map getter throws if the request has no "dbNode" entry, so a malformed
        // request fails here before the file is touched.
        DBNode dbNode = GrpcUtil.unpackAny(req.getReqBodyOrThrow("dbNode"),DBNode.class);
        storeDBDetails(dbNode);
        // Unlike the file update, an exception from ping is not caught here and propagates to the
        // caller.
        return PCResponse.newBuilder().putRespBody("dbConnection", GrpcUtil.packAsAny(dbNode.ping())).build();
    }

    private void storeDBDetails(DBNode dbNode) {
        try {
            String serverIP = dbNode.getServerEntity().getIp();
            int port = dbNode.getNodeConnDetails().getPort();
            String IPandPortPattern = ":\\/\\/.+?:\\d+";
            FileUtils.findAndReplaceInFile(getDBParamsPath(), IPandPortPattern, "://" + serverIP + ":" + port);
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Cannot update database_params.conf for database connection retrieval, ERR :", exception);
        }
    }

    /**
     * Resolved under the configuration directory each time it is called.
     */
    private static Path getDBParamsPath() {
        return PCUtil.getConfPath().resolve("database_params.conf");
    }

    public static DBConnectionRetrieveProcessor INSTANCE() {
        return INSTANCE;
    }
}
