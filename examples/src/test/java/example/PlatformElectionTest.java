package example;

import com.zoho.onprem.fw.pc.common.component.task.monitor.NodeStatus;
import com.zoho.onprem.fw.pc.core.components.general.config.entity.GrpcEntity;
import com.zoho.onprem.fw.pc.core.components.multiapp.cache.FaileSafeCacheManagerFactoryImpl;
import com.zoho.onprem.fw.pc.core.leaderservice.LeaderStatus;

import org.json.JSONObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The platform start as a host runs it (example.PlatformStart in its own JVM, on a copy of 001_zoho/server in a
 * schema of its own): the first start registers the node, the next one elects it, the scheduled tasks write its
 * metrics and its server's status, and a second app node started beside it follows it (its centralised cache through
 * the fail-safe manager); the node-count licence of the example product marks an app node over its count and that
 * node's start is refused; the file sync started by the startup notification pulls a shared file from the remote DFS
 * and cleans the manifests every node has.
 */
class PlatformElectionTest {

    @Test
    void singleNodeWinsTheElectionAndASecondParticipantFollowsIt(@TempDir Path tmp) throws Exception {
        Path home = tmp.resolve("home");
        Properties db = homeInSchema(home);
        String url = db.getProperty("schemaUrl");
        try {
            // first start on the database: the node registers itself; no election on a cold start
            assertEquals(0, start(home), "first start");
            // its server went down in between (INACTIVE in the data)
            sql(db, "UPDATE pcservertable SET server_active_status = 2");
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
            // the scheduled tasks wrote the node's self-metrics and its server's status (ACTIVE again: it answers ping)
            try (Connection c = DriverManager.getConnection(url, db.getProperty("username"), db.getProperty("password"));
                 Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery("SELECT (SELECT count(*) FROM pcappmetric WHERE node_id = 2), (SELECT server_active_status FROM pcservertable WHERE id = 1)")) {
                assertTrue(rs.next());
                assertTrue(rs.getInt(1) > 0, "self-metrics rows of the app node");
                assertEquals(1, rs.getInt(2), "server status");
            }

            // a second participant registered in the data (ACTIVE, a DC node), started while the leader runs, follows it
            int childPort = freePort();
            Path child = childHome(home, tmp, childPort);
            Process leader = startLeader(home, tmp);
            try {
                addSecondAppNode(db, childPort);
                String output = run(child, "example.PlatformStart", "3");
                assertTrue(output.contains("Leader node is ready. Current node can proceed as follower."), output);
                assertTrue(output.contains("Platform started"), output);
            } finally {
                leader.destroy();
                leader.waitFor(60, TimeUnit.SECONDS);
            }
        } finally {
            dropSchema(db);
        }
    }

    @Test
    void followersCentralisedCacheGoesThroughTheFailSafeManager(@TempDir Path tmp) throws Exception {
        Path home = tmp.resolve("home");
        Properties db = homeInSchema(home);
        try {
            assertEquals(0, start(home), "first start");
            assertEquals(0, start(home), "second start");
            // the leader's row with a gRPC token, as a deployment registers it
            System.setProperty("crypto.key.file", home.resolve("conf/PC/crypto.key").toString());
            try (Connection c = DriverManager.getConnection(db.getProperty("schemaUrl"), db.getProperty("username"), db.getProperty("password"))) {
                execute(c, "UPDATE pcbundledgrpc SET use_interceptor = true, access_token = ? WHERE node_id = 2",
                    GrpcEntity.builder().build().encryptPassword(UUID.randomUUID().toString()));
            }
            int childPort = freePort();
            Path child = childHome(home, tmp, childPort);
            Files.writeString(child.resolve("conf/PC/pc_global.properties"), "\ncache.manager.factory.class="
                + FaileSafeCacheManagerFactoryImpl.class.getName() + "\n", java.nio.file.StandardOpenOption.APPEND);
            Process leader = startLeader(home, tmp);
            try {
                addSecondAppNode(db, childPort);
                String output = run(child, FailSafeCacheRun.class.getName(), String.valueOf(leader.pid()));
                // the leader stopped: the failure is rethrown until the fallback is allowed for the node, then a read
                // misses and a put is refused
                for (String line : new String[] {"read back: kept on the leader", "read: io.grpc.StatusRuntimeException: UNAVAILABLE", "read: null",
                    "put: java.lang.UnsupportedOperationException"}) {
                    assertTrue(output.contains(line), output);
                }
            } finally {
                leader.destroy();
                leader.waitFor(60, TimeUnit.SECONDS);
            }
        } finally {
            System.clearProperty("crypto.key.file");
            dropSchema(db);
        }
    }

    @Test
    void overCountNodeIsMarkedAndRefused(@TempDir Path tmp) throws Exception {
        Path home = tmp.resolve("home");
        Properties db = homeInSchema(home);
        String url = db.getProperty("schemaUrl");
        try {
            assertEquals(0, start(home), "first start");
            assertEquals(0, start(home), "second start");
            // a second app node registered in the data (a CHILD, ACTIVE): two app nodes on a one-node licence
            addSecondAppNode(db, freePort());
            // the primary's next start marks the over-count node: grace period of ExampleAppService's 7 days
            assertEquals(0, start(home), "primary's third start");
            try (Connection c = DriverManager.getConnection(url, db.getProperty("username"), db.getProperty("password"));
                 Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery("SELECT n.node_status, g.grace_period_start_date, g.grace_period_expiry_date FROM pcnode n JOIN pcnodegraceperiodtracker g ON g.node_id = n.id WHERE n.id = 3")) {
                assertTrue(rs.next());
                assertEquals(NodeStatus.IN_GRACE_PERIOD.getStatusCode(), rs.getInt(1));
                assertEquals(ExampleAppService.GRACE_PERIOD_DAYS * 86_400_000L, rs.getLong(3) - rs.getLong(2));
            }
            // the over-count node's own start is refused: its licence is not active and no leader keeps its lease
            Path child = childHome(home, tmp, freePort());
            String output = run(child, "example.PlatformStart", "3");
            assertTrue(output.contains("Current node license is not active and leader is not ready. Stopping the process."), output);
            assertFalse(output.contains("Platform started"), output);
        } finally {
            dropSchema(db);
        }
    }

    @Test
    void sharedFileIsPulledAndReplicatedManifestCleaned(@TempDir Path tmp) throws Exception {
        Path home = tmp.resolve("home");
        Properties db = homeInSchema(home);
        String url = db.getProperty("schemaUrl");
        Files.writeString(home.resolve("conf").resolve("filesyncconfig.json"),
            "{\"folders\": [], \"files\": [{\"name\": \"conf/sync/shared.txt\", \"shared\": true}, {\"name\": \"conf/sync/merged.properties\","
                + " \"shared\": true, \"mergeRules\": {\"exclude\": [\"node.name\"]}}], \"criticalFiles\": []}");
        Files.createDirectories(home.resolve("conf/sync"));
        Files.writeString(home.resolve("conf/sync/merged.properties"), "node.name=primary\nport=1\n");
        Process dfs = null;
        try {
            assertEquals(0, start(home), "first start");
            // the remote DFS server (its own program) on a copy of the home: same database and key, a port of its own,
            // the shared file in its folder pclocaldfs
            Path dfsHome = tmp.resolve("dfs");
            copy(home, dfsHome);
            int dfsPort = freePort();
            grpcPort(dfsHome, dfsPort);
            Files.createDirectories(dfsHome.resolve("pclocaldfs/conf/sync"));
            Files.writeString(dfsHome.resolve("pclocaldfs/conf/sync/shared.txt"), "shared by the DFS");
            Files.writeString(dfsHome.resolve("pclocaldfs/conf/sync/merged.properties"), "node.name=dfs\nport=2\n");
            dfs = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Dserver.home=" + dfsHome.toAbsolutePath(),
                "-cp", System.getProperty("java.class.path"), "com.zoho.onprem.fw.pc.common.filesync.dfs.remoteserver.RemoteDFSGrpcServer")
                .directory(dfsHome.toFile()).redirectErrorStream(true).redirectOutput(tmp.resolve("dfs.log").toFile()).start();
            // the DFS node in the data, with its access token encrypted under the home's key
            System.setProperty("crypto.key.file", home.resolve("conf/PC/crypto.key").toString());
            String token = UUID.randomUUID().toString();
            try (Connection c = DriverManager.getConnection(url, db.getProperty("username"), db.getProperty("password"))) {
                execute(c, "INSERT INTO pcnode (id, node_name, type_id, active_status, is_enabled, node_status) VALUES (501, 'DFS-1', 5, 1, true, 1)");
                execute(c, "INSERT INTO pcnodeconnectiondetails (node_id, server_id, port, secure_connection) VALUES (501, 1, ?, false)", dfsPort);
                execute(c, "INSERT INTO pcdfsdetails VALUES (501, ?, true)", dfsHome.toString());
                execute(c, "INSERT INTO pcbasedfsreplicationstatus (id, replication_status) VALUES (501, 0)");
                execute(c, "INSERT INTO pcbundledgrpc (node_id, grpc_port, access_token, use_interceptor) VALUES (501, ?, ?, true)",
                    dfsPort, GrpcEntity.builder().build().encryptPassword(token));
                // critical files another node placed for sync: this node (2) has the first, not yet the second; the third
                // is just added (its status rows are not yet written), the fourth just updated (its status not yet reset)
                execute(c, "INSERT INTO filemanifest (id, relative_file_path, is_critical, file_content, file_size, uploaded_by_node, uploaded_time, last_updated_time)"
                    + " VALUES (1, 'conf/a.properties', true, 'a=1', 3, 3, 1, 1), (2, 'conf/b.properties', true, 'b=1', 3, 3, 1, 1),"
                    + " (3, 'conf/c.properties', true, 'c=1', 3, 3, 1, 1), (4, 'conf/d.properties', true, 'd=2', 3, 3, 1, 5)");
                execute(c, "INSERT INTO filereplicationstatus (file_manifest_id, node_id, is_replicated, replication_time, attempt_count)"
                    + " VALUES (1, 2, true, NULL, 1), (2, 2, false, NULL, 0), (4, 2, true, 2, 1)");
            }
            for (int i = 0; i < 60 && !listening(dfsPort); i++) {
                Thread.sleep(500);
            }
            // the next start: the startup notification starts the file sync scheduler (at once) and the manifest
            // cleanup (every 2 minutes)
            assertEquals(0, start(home, 130), "second start");
            assertEquals("shared by the DFS", Files.readString(home.resolve("conf/sync/shared.txt")));
            Properties merged = new Properties();
            try (InputStream in = Files.newInputStream(home.resolve("conf/sync/merged.properties"))) {
                merged.load(in);
            }
            assertEquals("primary", merged.getProperty("node.name"), "the merge rules keep this node's value");
            assertEquals("2", merged.getProperty("port"), "the shared value is merged in");
            try (Connection c = DriverManager.getConnection(url, db.getProperty("username"), db.getProperty("password"));
                 Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery("SELECT m.relative_file_path, COUNT(s.id) FROM filemanifest m LEFT JOIN filereplicationstatus s ON s.file_manifest_id = m.id"
                     + " GROUP BY m.relative_file_path ORDER BY m.relative_file_path")) {
                assertTrue(rs.next());
                assertEquals("conf/b.properties", rs.getString(1));
                assertEquals(1, rs.getInt(2));
                assertTrue(rs.next(), "a new manifest without status rows stays while another node needs it");
                assertEquals("conf/c.properties", rs.getString(1));
                assertEquals(0, rs.getInt(2));
                assertTrue(rs.next(), "a manifest updated after its replication stays");
                assertEquals("conf/d.properties", rs.getString(1));
                assertEquals(1, rs.getInt(2));
                assertFalse(rs.next(), "the replicated manifest and its status are deleted");
            }
        } finally {
            System.clearProperty("crypto.key.file");
            if (dfs != null) {
                dfs.destroy();
                dfs.waitFor(30, TimeUnit.SECONDS);
            }
            dropSchema(db);
        }
    }

    private static void execute(Connection c, String sql, Object... params) throws Exception {
        try (PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                st.setObject(i + 1, params[i]);
            }
            st.execute();
        }
    }

    /** App node 3 in the data: ACTIVE, a CHILD deployed as a DC node, on the server DEFAULT, its gRPC on the port. */
    private static void addSecondAppNode(Properties db, int port) throws Exception {
        sql(db, "INSERT INTO pcnode (id, node_name, type_id, active_status, version, is_enabled, node_status) VALUES (3, 'app-2', 2, 1, '1.0', true, 1)",
            "INSERT INTO pcappservernodedetails (id, server_id, app_role, leader_priority, deployment_type, node_replication_status) VALUES (3, 1, 2, 100, 1, 0)",
            "INSERT INTO pcnodeconnectiondetails (node_id, server_id) VALUES (3, 1)",
            "INSERT INTO pcnodegraceperiodtracker (node_id, grace_period_start_date, grace_period_expiry_date) VALUES (3, 0, 0)");
        try (Connection c = DriverManager.getConnection(db.getProperty("schemaUrl"), db.getProperty("username"), db.getProperty("password"))) {
            execute(c, "INSERT INTO pcbundledgrpc (node_id, grpc_port) VALUES (3, ?)", port);
        }
    }

    /** A copy of the node's home as app node 3 (not primary) with its gRPC server on the port. */
    private static Path childHome(Path home, Path tmp, int port) throws Exception {
        Path child = tmp.resolve("child");
        copy(home, child);
        Path distribution = child.resolve("conf").resolve("PC").resolve("distribution.json");
        JSONObject json = new JSONObject(Files.readString(distribution));
        json.getJSONObject("node").put("node_id", "3").put("is_cache_node", "false");
        json.getJSONObject("node").getJSONObject("deployment").put("is_primary_app", "false");
        Files.writeString(distribution, json.toString(2));
        grpcPort(child, port);
        return child;
    }

    private static void grpcPort(Path home, int port) throws IOException {
        Path grpc = home.resolve("conf").resolve("PC").resolve("GRPC").resolve("grpc_config.json");
        JSONObject config = new JSONObject(Files.readString(grpc));
        config.getJSONObject("grpc_servers").getJSONObject("default").put("port", port);
        Files.writeString(grpc, config.toString(2));
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static boolean listening(int port) {
        try (Socket socket = new Socket("localhost", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void sql(Properties db, String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection(db.getProperty("schemaUrl"), db.getProperty("username"), db.getProperty("password"));
             Statement st = c.createStatement()) {
            for (String statement : statements) {
                st.execute(statement);
            }
        }
    }

    /** The platform's next start on the home (PlatformStart for 150 s), once it has started. */
    private static Process startLeader(Path home, Path tmp) throws Exception {
        Path leaderLog = tmp.resolve("leader.log");
        Process leader = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-Dserver.home=" + home.toAbsolutePath(), "-cp", System.getProperty("java.class.path"), "example.PlatformStart", "150")
            .directory(home.toFile()).redirectErrorStream(true).redirectOutput(leaderLog.toFile()).start();
        long deadline = System.currentTimeMillis() + 90_000;
        while (!Files.readString(leaderLog).contains("Platform started") && leader.isAlive() && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
        }
        assertTrue(Files.readString(leaderLog).contains("Platform started"), "leader's start");
        return leader;
    }

    private static String run(Path home, String main, String arg) throws Exception {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-Dserver.home=" + home.toAbsolutePath(), "-cp", System.getProperty("java.class.path"), main, arg));
        Process process = new ProcessBuilder(command).directory(home.toFile()).redirectErrorStream(true).start();
        byte[] output = process.getInputStream().readAllBytes();
        assertTrue(process.waitFor(180, TimeUnit.SECONDS));
        return new String(output, StandardCharsets.UTF_8);
    }

    /**
     * A copy of 001_zoho/server at home whose database url and entity reads name a new schema and whose gRPC server
     * takes a free port; the database settings
     * with the schema's url (schemaUrl) and name (schema).
     */
    private static Properties homeInSchema(Path home) throws IOException {
        copy(Paths.get("..", "001_zoho", "server"), home);
        String schema = "pc_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        Properties db = new Properties();
        try (InputStream in = Files.newInputStream(home.resolve("conf").resolve("database_params.conf"))) {
            db.load(in);
        }
        String url = db.getProperty("url").trim() + "?currentSchema=" + schema;
        Files.writeString(home.resolve("conf").resolve("database_params.conf"),
            "url=" + url + "\nusername=" + db.getProperty("username") + "\npassword=" + db.getProperty("password") + "\n");
        // the status, reachability and connection tasks run every second, the self-metrics task at once
        Files.writeString(home.resolve("conf").resolve("PC").resolve("pc_global.properties"), "\ndatabase.config.db.name=" + schema
            + "\nnode.monitor.initial.delay=1\nnode.monitor.interval=1\nnode.metrics.collector.initial.delay=0\n", java.nio.file.StandardOpenOption.APPEND);
        // the controller needs the stand-in of its host program; ControllerJobsTest starts it
        Files.writeString(home.resolve("conf").resolve("PC").resolve("pc_service.conf"), "Controller.isEnabled=false\n",
            java.nio.file.StandardOpenOption.APPEND);
        grpcPort(home, freePort());
        db.setProperty("schemaUrl", url);
        db.setProperty("schema", schema);
        return db;
    }

    private static void dropSchema(Properties db) throws Exception {
        try (Connection c = DriverManager.getConnection(db.getProperty("url").trim(), db.getProperty("username"), db.getProperty("password"));
             Statement st = c.createStatement()) {
            st.execute("DROP SCHEMA IF EXISTS " + db.getProperty("schema") + " CASCADE");
        }
    }

    private static int start(Path home) throws Exception {
        return start(home, 3);
    }

    private static int start(Path home, int seconds) throws Exception {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-Dserver.home=" + home.toAbsolutePath(), "-cp", System.getProperty("java.class.path"), "example.PlatformStart", String.valueOf(seconds)));
        Process process = new ProcessBuilder(command).directory(home.toFile()).redirectErrorStream(true).start();
        byte[] output = process.getInputStream().readAllBytes();
        assertTrue(process.waitFor(120 + seconds, TimeUnit.SECONDS));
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
