/*
 * Command-line entry point that runs one failover operation on the ClusterGuardImpl singleton and
 * reports the outcome only through the process exit code. The first argument selects the command.
 * The remaining --key=value, --key value or bare --flag arguments become a map, which only
 * update-cluster-id reads. Exit 0 means success, 1 means a failed check or an unknown command, and
 * 99 means an exception; sync-from-dc passes through whatever the WAL sync returns.
 */
package com.zoho.onprem.fw.pc.core.components.rdb.failover;

import com.zoho.onprem.fw.pc.core.components.dbfailover.interfaces.ClusterGuard;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.migration.MigrationLogger;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClusterGuardCLI {
    private static final Logger LOGGER = MigrationLogger.getInstance().getLogger(ClusterGuardCLI.class.getName());
    public static final Path SERVER_HOME = Paths.get(System.getProperty("server.home"));
    public static void main(String[] args) throws Exception {
        // With no command there is nothing to dispatch, so the process exits with 1 without
        // logging.
        if (args.length == 0) {
            System.exit(1);
        }

        String command = args[0];

        try {
            Map<String, String> kv = parseKeyValues(args);
            ClusterGuard guard = ClusterGuardImpl.getINSTANCE();
            LOGGER.log(Level.INFO,"[PC] [FAILOVER] Executing command: {0} ", new Object[]{command});
            switch (command) {
                case "sync-from-dc":
                    // The exit code is the rsync result. It is 1 when the node is not DR, and -1
                    // when syncWALFromPeerDC catches an exception.
                    System.exit(guard.syncWALFromPeerDC());
                    break;
                case "check-dc":
                    if (!guard.validateClusterPromotion()) {
                        LOGGER.log(Level.INFO, "[PC][FAILOVER] DC promotion validation failed");
                        System.exit(1);
                    }
                    LOGGER.log(Level.INFO, "[PC][FAILOVER] DC promotion validation passed");
                    System.exit(0);
                    break;
                case "promote-dr":
                    if(!guard.promoteDRToDC()){
                        LOGGER.log(Level.INFO, "[PC][FAILOVER] DR promotion failed");
                        System.exit(1);
                    }
                    LOGGER.log(Level.INFO, "[PC][FAILOVER] DR promotion completed successfully");
                    System.exit(0);
                    break;
                case "rejoin-dc":
                    // init must run before rejoinDCAsDR, because it loads the static peer host
                    // that the rejoin connects to.
                    ClusterGuardImpl.getINSTANCE().init();
                    if (!guard.rejoinDCAsDR()) {
                        LOGGER.log(Level.INFO, "[PC][FAILOVER] DC rejoin failed");
                        System.exit(1);
                    }
                    System.exit(0);
                    LOGGER.log(Level.INFO, "[PC][FAILOVER] DC rejoin completed successfully");
                    break;
                case "update-cluster-id":
                    // A missing key passes null to Long.parseLong, which throws
                    // NumberFormatException; the catch below then exits with 99.
                    guard.updateClusterDetails(Long.parseLong(kv.get("nodeId")),
                            Long.parseLong(kv.get("dbServerId")),
                            Long.parseLong(kv.get("primaryDBNodeId")),
                            Long.parseLong(kv.get("localControllerId")));
                    System.exit(0);
                    break;
                case "is-in-recovery":
                    // Exits 0 when the local database reports it is in recovery, otherwise 1.
                    if(RepMgrService.getINSTANCE().isInRecovery()){
                        System.exit(0);
                        break;
                    }
                    System.exit(1);

                    break;

                default:
                    LOGGER.log(Level.INFO, "[PC][FAILOVER] Unknown command: {0}", new Object[]{command});
                    System.exit(1);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "[PC][FAILOVER] Exception during command execution: ", e);
            LOGGER.log(Level.WARNING,"Error executing command: {0} , EX : {1}", new Object[]{command, e});
            System.exit(99);
        }
    }
    /**
     * Scans args from index 1 and keeps only items that start with "--". For example,
     * [update-cluster-id, --nodeId=5, --dbServerId, 7, --dry] gives nodeId=5, dbServerId=7 and
     * dry=true. A --key without "=" takes the next item as its value even if that item starts with
     * "--". A repeated key keeps its last value.
     */
    private static Map<String, String> parseKeyValues(String[] args) {
        Map<String, String> map = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String arg = args[i];
            if (arg.startsWith("--")) {
                arg = arg.substring(2);
                String key, value;
                if (arg.contains("=")) {
                    // With limit 2 the split happens only at the first "=", so --k=a=b yields k
                    // mapped to a=b.
                    String[] parts = arg.split("=", 2);
                    key = parts[0];
                    value = parts[1];
                } else if (i + 1 < args.length) {
                    key = arg;
                    value = args[++i];
                } else {
                    key = arg;
                    value = "true";  // flag without value
                }
                map.put(key, value);
            }
        }
        return map;
    }
}
