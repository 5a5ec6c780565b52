// Stand-in for the outside persistence framework's pg_hba.conf editor (com.adventnet.db.adapter.postgres.PostgresConfUtil):
// adds or removes a "type database user address method" line in <server.home>/pgsql/data/pg_hba.conf (the bundled
// database's) and, when asked, has the server reload its configuration.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.api.RelationalAPI;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public final class PostgresConfUtil {

    private PostgresConfUtil() {
    }

    private static Path hbaFile() {
        return Paths.get(System.getProperty("server.home", "."), "pgsql", "data", "pg_hba.conf");
    }

    public static void grantAccessForHost(String address, String database, String user, String method, String type, boolean reload) throws Exception {
        Path file = hbaFile();
        String line = String.join("\t", type, database, user, address, method);
        List<String> lines = Files.exists(file) ? new ArrayList<>(Files.readAllLines(file)) : new ArrayList<>();
        if (!lines.contains(line)) {
            lines.add(line);
            Files.createDirectories(file.getParent());
            Files.write(file, lines);
        }
        if (reload) {
            reload();
        }
    }

    public static void revokeAccessForHost(String address, String database, boolean reload, String method) throws Exception {
        Path file = hbaFile();
        if (Files.exists(file)) {
            List<String> kept = new ArrayList<>();
            for (String line : Files.readAllLines(file)) {
                String[] parts = line.trim().split("\\s+");
                boolean match = parts.length >= 5 && parts[1].equals(database) && parts[3].equals(address) && parts[4].equals(method);
                if (!match) {
                    kept.add(line);
                }
            }
            Files.write(file, kept);
        }
        if (reload) {
            reload();
        }
    }

    private static void reload() throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("SELECT pg_reload_conf()");
        }
    }
}
