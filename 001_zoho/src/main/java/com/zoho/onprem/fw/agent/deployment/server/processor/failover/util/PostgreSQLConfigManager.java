/*
 * Edits PostgreSQL client and access files. createPGPass writes pgsql/etc/.pgpass holding the same
 * password for the postgres and repmgr users. addPgHBAEntry appends a single-host md5 rule to a
 * pg_hba.conf unless an equal line exists, then asks the running server to reload through
 * RepMgrClusterSetup.
 */
package com.zoho.onprem.fw.agent.deployment.server.processor.failover.util;

import com.zoho.onprem.fw.agent.deployment.server.processor.failover.repmgr.RepMgrClusterSetup;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PostgreSQLConfigManager {
    private static final Logger LOGGER = Logger.getLogger(PostgreSQLConfigManager.class.getName());
    public static void createPGPass(Path serverHome, String superUserPass) throws IOException {
        // Create the .pgpass with the super user password
        Path pgPassPath = serverHome.resolve("pgsql").resolve("etc").resolve(".pgpass");
        Files.createDirectories(pgPassPath.getParent());
        // .pgpass lines are host:port:database:user:password, so the wildcards match any host,
        // port and database; the first write truncates, the second appends, leaving two lines with
        // no trailing newline.
        Files.write(pgPassPath, ("*:*:*:postgres:" + superUserPass).getBytes(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        Files.write(pgPassPath, ("\n*:*:*:repmgr:" + superUserPass).getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
    public static void addPgHBAEntry(String pgHbaPath,String host, String user, String database, String ip) throws IOException, SQLException {
        Path path = Paths.get(pgHbaPath);
        List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);

        String cidr = ip + "/32";
        String newEntry = String.format("%s    %s    %s    %s    md5", host, user, database, cidr);

        // Check if already present
        for (String line : lines) {
            // The match ignores case and outer whitespace only, so an equal rule written with tabs
            // or other spacing is not seen and a second copy is appended.
            if (line.trim().equalsIgnoreCase(newEntry.trim())) {
                LOGGER.info("HBA entry already exists -> "+ newEntry);
                return;
            }
        }

        // Append and reload
        lines.add(newEntry);
        Files.write(path, lines, StandardCharsets.UTF_8, StandardOpenOption.TRUNCATE_EXISTING);

        LOGGER.info("Added HBA entry: "+newEntry);
        try {
            // The file is already rewritten, so a failed reload leaves the new rule on disk for
            // the next reload or restart.
            RepMgrClusterSetup.getINSTANCE().executeQuery("select pg_reload_conf()");
        } catch (Exception ex) {
            // A failed reload is only logged
            LOGGER.log(Level.INFO, "Error reloading pg_hba.conf", ex);
        }
    }

    private PostgreSQLConfigManager() {
        // Utility class
    }

}
