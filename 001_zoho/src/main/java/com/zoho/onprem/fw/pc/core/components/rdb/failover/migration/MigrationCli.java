/*
 * Command-line entry point for migration. main loads the failover settings from the server home
 * and gives them to the DC and DR deploy strategy builders. migrateDB then creates the failover
 * meta tables, asks the user to pick database or remote DFS operations, and runs the matching
 * migrator. The process ends inside migrateDB, with exit status 0 on success and 1 on any
 * exception.
 */
package com.zoho.onprem.fw.pc.core.components.rdb.failover.migration;

import com.zoho.onprem.fw.pc.core.components.dbfailover.DBFailOverUtil;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.deployment.DCDeployStrategy;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.deployment.DRDeployStrategy;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.migration.impl.DBMigrator;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.migration.impl.DFSMigrator;
import com.zoho.onprem.fw.util.MickeyUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MigrationCli {

    /**
     * Read once at class load; if the server.home system property is unset, Paths.get receives
     * null and throws, so the class fails to initialize.
     */
    protected static final Path SERVER_HOME = Paths.get(System.getProperty("server.home"));
    private static final Logger LOGGER = MigrationLogger.getInstance().getLogger(MigrationCli.class.getName());

    /**
     * Kept as builders rather than built strategies and handed to the database migrator as they
     * are.
     */
    private DCDeployStrategy.DCDeployStrategyBuilder dcDeployStrategyBuilder;
    private DRDeployStrategy.DRDeployStrategyBuilder drDeployStrategyBuilder;

    public MigrationCli(DCDeployStrategy.DCDeployStrategyBuilder dcDeployStrategyBuilder,
                        DRDeployStrategy.DRDeployStrategyBuilder drDeployStrategyBuilder){
        this.dcDeployStrategyBuilder = dcDeployStrategyBuilder;
        this.drDeployStrategyBuilder = drDeployStrategyBuilder;
    }




    /**
     * The console program: persistence on server.home's database (as the failover tools start it), then the menu with
     * the project's DC and DR deploy strategies, which start from this node's conf/PC/failover.properties.
     */
    public static void main(String[] args) throws IOException {
        MickeyUtils.initializeMickey(LOGGER);
        Properties failOverProps = new Properties();
        // A missing or unreadable failover.properties throws IOException out of main before any
        // menu is shown; try-with-resources closes the stream after loading.
        try (InputStream in = Files.newInputStream(SERVER_HOME.resolve(Paths.get("conf", "PC", "failover.properties")))) {
            failOverProps.load(in);
        }
        // Both builders receive the same Properties object.
        new MigrationCli(DCDeployStrategy.builder().failOverProps(failOverProps), DRDeployStrategy.builder().failOverProps(failOverProps)).migrateDB();
    }

    public void migrateDB(){
        LOGGER.log(Level.INFO, "=== Distribution Migration Tool ===");

        try {
            // The meta tables are created before the prompt, so they exist whichever option is
            // chosen.
            DBFailOverUtil.getINSTANCE().createMetaTables();

            String option = UserInputUtil.promptUser(
                    "Select an Option",
                    Map.of("1", "Database Operations", "2", "Remote DFS Operations"),
                    false,
                    null,
                    "",
                    LOGGER);
            // Exit is disabled, so the prompt returns only a key of the map, 1 or 2, and any
            // answer other than 1 runs the DFS migrator. End of standard input surfaces as
            // NoSuchElementException and reaches the catch below.
            if(option.equalsIgnoreCase("1")){
                DBMigrator.getINSTANCE().migrate(dcDeployStrategyBuilder,drDeployStrategyBuilder);
            }else{
                DFSMigrator.getINSTANCE().migrate();
            }
            // The JVM exits with status 0 after a successful run. On an exception the error is
            // logged and the JVM exits with a non-zero status.
            System.exit(0);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Error during migration:", e);
            System.exit(1);
        }
    }






}
