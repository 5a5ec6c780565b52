package example;

import com.zoho.onprem.fw.pc.core.leaderservice.LeaderStatus;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The platform start as a host runs it (example.PlatformStart in its own JVM, on a copy of 001_zoho/server in a
 * schema of its own): the first start registers the node, the next one elects it.
 */
class PlatformElectionTest {

    @Test
    void singleNodeWinsTheElectionAndBecomesReady(@TempDir Path tmp) throws Exception {
        Path home = tmp.resolve("home");
        copy(Paths.get("..", "001_zoho", "server"), home);
        String schema = "pc_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        Properties db = new Properties();
        try (InputStream in = Files.newInputStream(home.resolve("conf").resolve("database_params.conf"))) {
            db.load(in);
        }
        String url = db.getProperty("url").trim() + "?currentSchema=" + schema;
        Files.writeString(home.resolve("conf").resolve("database_params.conf"),
            "url=" + url + "\nusername=" + db.getProperty("username") + "\npassword=" + db.getProperty("password") + "\n");
        Files.writeString(home.resolve("conf").resolve("PC").resolve("pc_global.properties"),
            "\ndatabase.config.db.name=" + schema + "\n", java.nio.file.StandardOpenOption.APPEND);
        try {
            // first start on the database: the node registers itself; no election on a cold start
            assertEquals(0, start(home), "first start");
            // the next start: the only participant claims the lead, is promoted and marks itself READY
            assertEquals(0, start(home), "second start");
            try (Connection c = DriverManager.getConnection(url, db.getProperty("username"), db.getProperty("password"));
                 Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery("SELECT r.leader_status, d.app_role FROM leaderrecord r JOIN pcappservernodedetails d ON d.id = r.leader_node_id")) {
                assertTrue(rs.next());
                assertEquals(LeaderStatus.READY.getCode(), rs.getInt(1));
                assertEquals(1, rs.getInt(2), "the leader is the PARENT app node");
            }
            String distribution = Files.readString(home.resolve("conf").resolve("PC").resolve("distribution.json"));
            assertTrue(distribution.replace(" ", "").contains("\"leader_id\":\"2\"") || distribution.replace(" ", "").contains("\"leader_id\":2"), distribution);
        } finally {
            try (Connection c = DriverManager.getConnection(db.getProperty("url").trim(), db.getProperty("username"), db.getProperty("password"));
                 Statement st = c.createStatement()) {
                st.execute("DROP SCHEMA IF EXISTS " + schema + " CASCADE");
            }
        }
    }

    private static int start(Path home) throws Exception {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-Dserver.home=" + home.toAbsolutePath(), "-cp", System.getProperty("java.class.path"), "example.PlatformStart", "3"));
        Process process = new ProcessBuilder(command).directory(home.toFile()).redirectErrorStream(true).start();
        byte[] output = process.getInputStream().readAllBytes();
        assertTrue(process.waitFor(120, TimeUnit.SECONDS));
        if (process.exitValue() != 0) {
            System.out.println(new String(output, StandardCharsets.UTF_8));
        }
        return process.exitValue();
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
