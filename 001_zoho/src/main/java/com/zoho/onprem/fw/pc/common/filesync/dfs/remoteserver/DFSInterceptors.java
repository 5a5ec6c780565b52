/*
 * Supplies the gRPC token interceptors for DFS traffic. The client side names itself by this
 * node's id and sends the decrypted access token of a stored DFS node. The server side decrypts
 * the token of a DFS node read through DFSEntityManager and rejects any call whose token differs.
 * Each side takes whichever node findAny yields, so the two sides agree only while those stored
 * tokens match. The server interceptor also carries a password lookup in the .pgpass file under
 * server.home.
 */
package com.zoho.onprem.fw.pc.common.filesync.dfs.remoteserver;

import com.adventnet.persistence.DataAccessException;
import com.zoho.onprem.fw.pc.common.filesync.dfs.DFSEntityManager;
import com.zoho.onprem.fw.pc.common.filesync.dfs.config.DFSNode;
import com.zoho.onprem.fw.pc.common.filesync.dfs.config.DFSNodeService;
import com.zoho.onprem.fw.pc.core.components.grpc.interceptor.AbstractServerTokenInterceptor;
import com.zoho.onprem.fw.pc.core.components.grpc.interceptor.DefaultClientTokenInterceptor;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.annotation.Nonnull;

public class DFSInterceptors {

    private static class InterceptorUtil {

        public static String getAccessToken() throws Exception {
            // Picks whichever configured node findAny returns; with no node, orElseThrow raises
            // NoSuchElementException, which the client wrapper turns into a RuntimeException.
            DFSNode dfsNode = (DFSNode) DFSNodeService.INSTANCE().getNodeConfigManager().getAll().stream().findAny().orElseThrow();
            return dfsNode.getGrpcEntity().getDecryptedAccessToken();
        }
    }

    /**
     * Client interceptor — attaches the access token of the configured DFS node.
     */
    public static class ClientDFSInterceptor extends DefaultClientTokenInterceptor {

        @Override
        protected @Nonnull
        String getClientName() {
            return PCAppDistribution.INSTANCE().getNodeId().toString();
        }

        @Override
        protected @Nonnull
        String getAccessToken() {
            try {
                return InterceptorUtil.getAccessToken();
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static class ServerDFSInterceptor extends AbstractServerTokenInterceptor {

        /**
         * Read once at class load, so the server.home system property must already be set by then.
         */
        private static final Path SERVER_HOME = Paths.get(System.getProperty("server.home"));

        @Override
        protected void validateToken(String clientName, String clientToken) {
            String expected = "";
            try {
                expected = ((DFSNode) DFSEntityManager.getDFSEntityManager().getAll().stream().findAny().orElseThrow()).getGrpcEntity().getDecryptedAccessToken();
            }
            catch (Exception ex) {
                throw new RuntimeException(ex);
            }
            // Exact, case-sensitive comparison of the whole token.
            if (!expected.equals(clientToken)) {
                throw new RuntimeException("[PC][DFS] Invalid access token");
            }
        }

        @Override
        protected void validateHost(String clientName, String clientIP) {
            return;
        }

        // Looks up the password for the given connection in the server's .pgpass file.
        public String getPassword(String host, String port, String database, String user) throws IOException, DataAccessException {

            // Resolves to server.home/pgsql/etc/.pgpass; a missing file makes readAllLines throw
            // IOException.
            Path pgpass = SERVER_HOME.resolve("pgsql").resolve("etc").resolve(".pgpass");
            List<String> lines = Files.readAllLines(pgpass);

            for (String line : lines) {
                if (line.trim().startsWith("#") || line.trim().isEmpty()) {
                    continue;
                }

                // Only lines that split into exactly five fields count, so a line whose password
                // holds a colon is skipped.
                String[] parts = line.split(":");
                if (parts.length == 5) {
                    // Each of the four fields matches exactly or by '*', and the first matching
                    // line wins: "*:5432:db:app:pw" returns "pw" for any host on port 5432 with
                    // database db and user app.
                    if ((host.equals(parts[0]) || "*".equals(parts[0])) && (port.equals(parts[1]) || "*".equals(parts[1])) && (database.equals(parts[2]) || "*".equals(parts[2])) && (user.equals(parts[3]) || "*".equals(parts[3]))) {
                        return parts[4];
                    }
                }
            }
            throw new RuntimeException("No matching entry found in .pgpass");
        }
    }
}
