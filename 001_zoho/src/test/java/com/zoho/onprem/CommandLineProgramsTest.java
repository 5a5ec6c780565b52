/*
 * Runs each command-line program as its start command would: a child JVM on the test's class path,
 * with a chosen working folder and -Dserver.home, whose merged output and exit code runWithInput
 * captures. Database tests read the local connection settings from
 * server/conf/database_params.conf and create a randomly named schema. They point the program at
 * that schema through currentSchema, seed the tables it reads, and drop the schema in a finally
 * block. gRPC tests start a standalone AgentServer or RemoteDFSGrpcServer on a free port and wait
 * for its start line in the output. They then store an access token, right or wrong, encrypted
 * with the client home's key, for the program under test to use.
 */
package com.zoho.onprem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.onprem.agent.communication.grpc.client.AgentReqDispatcher;
import com.zoho.onprem.agent.ear.PasswordGenerator;
import com.zoho.onprem.agent.util.GrpcUtil;
import com.zoho.onprem.fw.agent.AgentServer;
import com.zoho.onprem.fw.dd.DDToJavaGenTool;
import com.zoho.onprem.fw.pc.common.filesync.dfs.remoteserver.RemoteDFSGrpcServer;
import com.zoho.onprem.fw.pc.core.components.general.config.entity.GrpcEntity;
import com.zoho.onprem.fw.pc.core.components.grpc.interceptor.DefaultClientTokenInterceptor;
import com.zoho.onprem.fw.pc.core.components.multiapp.deployment.util.PCAppServerMigrationZIP;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.ClusterGuardCLI;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.migration.MigrationCli;
import com.zoho.onprem.fw.update.installer.PCPostUpgradeManager;
import com.zoho.onprem.fw.update.installer.PCUpgradeManager;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;
import com.zoho.toolkit.grpc.commons.client.GrpcChannelConfig;

import io.grpc.StatusRuntimeException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.NetworkInterface;
import java.net.ServerSocket;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command-line programs run as their start commands run them: a JVM of their own in the working folder they
 * expect, with the test's class path.
 */
class CommandLineProgramsTest {

    /**
     * JUnit gives each test a fresh empty folder, used as the working directory or the server
     * home.
     */
    @TempDir
    Path work;

    @Test
    void passwordGeneratorPrintsARandomPasswordOfTenCharacters() throws Exception {
        // Two separate JVMs, so equal passwords can't come from state shared within one process.
        Run first = run(work, PasswordGenerator.class);
        Run second = run(work, PasswordGenerator.class);
        // Captures the ten non-space characters after the label, followed by a line break; group 1
        // keeps the password for comparison with the second run.
        Matcher matcher = Pattern.compile("Generated Password: (\\S{10})\\R").matcher(first.output);
        assertTrue(matcher.find(), first.output);
        assertTrue(second.output.startsWith("Generated Password: "), second.output);
        assertTrue(!second.output.contains(matcher.group(1)), "two runs gave the same password");
    }

    @Test
    void ddToJavaGenToolWritesOneConstantsClassPerTable() throws Exception {
        // No dictionary exists yet under the working folder, so the tool reports a
        // FileNotFoundException instead of generating anything.
        Run missing = run(work, DDToJavaGenTool.class);
        assertTrue(missing.output.contains("FileNotFoundException"), missing.output);

        // The tool reads and writes fixed paths relative to its working folder, so the test builds
        // that source tree inside work; only the parent package folder is created here, and the dd
        // folder is left to the tool.
        Path dictionary = work.resolve("source/privatecloud/src/main/resources/conf/PC/data-dictionary.xml");
        Files.createDirectories(dictionary.getParent());
        Files.createDirectories(work.resolve("source/privatecloud/src/main/java/com/zoho/onprem/fw/pc"));
        Files.copy(Paths.get("server/conf/PC/data-dictionary.xml"), dictionary);
        Run generated = run(work, DDToJavaGenTool.class);
        assertTrue(generated.output.contains("Java files generated successfully!"), generated.output);

        String dd = Files.readString(dictionary);
        // Counts opening table tags in the copied dictionary; each table must yield one file, so a
        // dictionary of 40 tables must produce exactly 40 files.
        long tables = Pattern.compile("<table ").matcher(dd).results().count();
        Path out = work.resolve("source/privatecloud/src/main/java/com/zoho/onprem/fw/pc/dd");
        try (var files = Files.list(out)) {
            assertEquals(tables, files.count());
        }
        // Samples one generated class: the file name is in upper case, the TABLE constant keeps
        // the mixed-case table name, and the column index constants start at 1.
        String details = Files.readString(out.resolve("COLDBCONNECTIONDETAILS.java"));
        assertTrue(details.contains("public static final String TABLE = \"ColDBConnectionDetails\";"), details);
        assertTrue(details.contains("public static final int NODE_ID_IDX = 1;"), details);
    }

    @Test
    void clusterGuardUpdatesTheClusterIdsAndAnswersRecoveryOnTheLocalDatabase() throws Exception {
        Properties db = new Properties();
        try (var in = Files.newInputStream(Paths.get("server/conf/database_params.conf"))) {
            db.load(in);
        }
        // A 12-hex-character suffix from a random UUID makes the schema name unique per run, e.g.
        // cg_3f2a9c0b1d4e.
        String schema = "cg_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        Path home = work.resolve("home");
        Files.createDirectories(home.resolve("conf/PC"));
        // Only the url is written, with currentSchema pointing at the fresh schema; the password
        // is given only in the .pgpass file below, with repmgr.use.pgpass=true set in
        // failover.properties.
        Files.writeString(home.resolve("conf/database_params.conf"), "url=" + db.getProperty("url") + "?currentSchema=" + schema + "\n");
        Files.writeString(home.resolve("conf/PC/failover.properties"),
                "repmgr.use.pgpass=true\npc.standby.database.node.id=2\npc.peer.database.instance.id=20\n");
        Files.createDirectories(home.resolve("pgsql/etc"));
        // Standard pgpass line host:port:database:user:password, with wildcards for the first
        // three fields, so it applies to user postgres on any host and database.
        Files.writeString(home.resolve("pgsql/etc/.pgpass"), "*:*:*:postgres:" + db.getProperty("password") + "\n");
        try (Connection connection = DriverManager.getConnection(db.getProperty("url"), db.getProperty("username"), db.getProperty("password"));
             Statement statement = connection.createStatement()) {
            statement.execute("CREATE SCHEMA " + schema);
            try {
                // Unqualified table names used later in this session resolve to the new schema.
                statement.execute("SET search_path TO " + schema);
                statement.execute("CREATE TABLE pcsysprop (id BIGINT PRIMARY KEY, property_key VARCHAR(255), property_value VARCHAR(255))");
                statement.execute("CREATE TABLE pcnodeconnectiondetails (node_id BIGINT PRIMARY KEY, server_id BIGINT)");
                statement.execute("CREATE TABLE coldbconnectiondetails (node_id BIGINT PRIMARY KEY, server_id BIGINT)");
                // Seed data: cluster node id 1, not yet changed; node connection rows 1→10 and
                // 2→20; one controller row 201 on server 10.
                statement.execute("INSERT INTO pcsysprop VALUES (1, 'cluster.node.id', '1'), (2, 'is.cluster.changed', 'false')");
                statement.execute("INSERT INTO pcnodeconnectiondetails VALUES (1, 10), (2, 20)");
                statement.execute("INSERT INTO coldbconnectiondetails VALUES (201, 10)");

                // On this database, the recovery query is answered with exit code 1.
                assertEquals(1, run(home, home, ClusterGuardCLI.class, "is-in-recovery").exitCode);
                // The required --primaryDBNodeId and --localControllerId are left out, and the
                // program refuses with exit code 99; the options are given both in the =value form
                // and as a separate value.
                Run missing = run(home, home, ClusterGuardCLI.class, "update-cluster-id", "--nodeId=7", "--dbServerId", "30");
                assertEquals(99, missing.exitCode, missing.output);
                Run update = run(home, home, ClusterGuardCLI.class, "update-cluster-id", "--nodeId=7", "--dbServerId", "30",
                        "--primaryDBNodeId=1", "--localControllerId=201");
                assertEquals(0, update.exitCode, update.output);

                // Traced effect of the update: cluster.node.id becomes 7 and is.cluster.changed
                // true, primary DB node 1 moves from server 10 to 30 while node 2 keeps 20, and
                // controller 201 moves from 10 to 30.
                assertEquals("cluster.node.id=7 is.cluster.changed=true",
                        rows(statement, "SELECT property_key || '=' || property_value FROM pcsysprop ORDER BY id"));
                assertEquals("1:30 2:20", rows(statement, "SELECT node_id || ':' || server_id FROM pcnodeconnectiondetails ORDER BY node_id"));
                assertEquals("201:30", rows(statement, "SELECT node_id || ':' || server_id FROM coldbconnectiondetails"));
            } finally {
                // Runs even when an assertion fails, so no schema is left behind; CASCADE also
                // drops its tables.
                statement.execute("DROP SCHEMA " + schema + " CASCADE");
            }
        }
    }

    @Test
    void postUpgradeManagerSwapsTheFoldersTheUpgradeManagerPulled() throws Exception {
        // The layout the post-upgrade step expects: lib holds the current jars and lib_new_opefw
        // the pulled ones.
        Files.createDirectories(work.resolve("conf"));
        Files.createDirectories(work.resolve("lib"));
        Files.createDirectories(work.resolve("lib_new_opefw"));
        Files.writeString(work.resolve("lib/old.jar"), "old");
        Files.writeString(work.resolve("lib_new_opefw/new.jar"), "new");

        // Without conf/build_info.properties the step logs an exception and leaves lib as it was.
        Run missing = run(work, work, PCPostUpgradeManager.class);
        assertTrue(missing.output.contains("Exception during post upgrade process"), missing.output);
        assertTrue(Files.exists(work.resolve("lib/old.jar")));

        Files.writeString(work.resolve("conf/build_info.properties"), "BUILDNUMBER=12345\n");
        // Once the build info exists the step succeeds: only conf and lib remain, lib_new_opefw is
        // gone, and lib holds just new.jar, so the new folder has replaced the old one.
        assertEquals(0, run(work, work, PCPostUpgradeManager.class).exitCode);
        try (var files = Files.list(work)) {
            // Joins the sorted entry names with spaces to compare the folder listing as one
            // string.
            assertEquals("conf lib", files.map(path -> path.getFileName().toString()).sorted().reduce((a, b) -> a + " " + b).orElse(""));
        }
        try (var files = Files.list(work.resolve("lib"))) {
            assertEquals(List.of(work.resolve("lib/new.jar")), files.toList());
        }
    }

    @Test
    void upgradeManagerPullsTheParentsFilesAndRecordsItsVersion() throws Exception {
        Properties db = new Properties();
        try (var in = Files.newInputStream(Paths.get("server/conf/database_params.conf"))) {
            db.load(in);
        }
        String schema = "upg_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        int port;
        // Binding port 0 lets the system choose a free port; the socket is closed at once so the
        // agent can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // parent is the server whose files are pulled and child the one that runs the upgrade;
        // both start as copies of the server folder.
        Path parent = copyOfServerHome(work.resolve("parent"));
        Path child = copyOfServerHome(work.resolve("child"));
        Path grpc = parent.resolve("conf/PC/GRPC/grpc_config.json");
        // Every 9500 in the parent's gRPC config is replaced with the free port, so its agent
        // listens there.
        Files.writeString(grpc, Files.readString(grpc).replace("9500", String.valueOf(port)));
        // Each parent file's content starts with 6010, so the child's copies can later be checked
        // by that prefix.
        for (String file : List.of("jre/release", "lib/opefw-commons.jar", "webapps/index.html", "conf/build_info.properties")) {
            Files.createDirectories(parent.resolve(file).getParent());
            Files.writeString(parent.resolve(file), "6010 " + file);
        }
        // The parent's sync list names database_params.conf, yet the child's copy is later
        // expected to keep its own schema-specific content.
        Files.writeString(parent.resolve("conf/pc_ppm_filesync.txt"), "conf/database_params.conf\nconf/PC\njre\nlib\n");
        Files.writeString(child.resolve("conf/database_params.conf"), "url=" + db.getProperty("url") + "?currentSchema=" + schema
                + "\nusername=" + db.getProperty("username") + "\npassword=" + db.getProperty("password") + "\n");
        Path distribution = child.resolve("conf/PC/distribution.json");
        // Makes the child node 2 and not the primary app, by plain text replacement in
        // distribution.json.
        Files.writeString(distribution, Files.readString(distribution).replace("\"node_id\": -1", "\"node_id\": 2")
                .replace("\"is_primary_app\": true", "\"is_primary_app\": false"));
        Files.writeString(child.resolve("conf/PC/pc_global.properties"), "\npc.ppm.migration.retry.count=0\n", StandardOpenOption.APPEND);

        // Starts the parent's agent in standalone mode in its own JVM, with stderr merged into
        // stdout so agentToken reads the token and the start line from one stream.
        Process server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "-Dserver.home=" + parent.toAbsolutePath(), "-Dis.standalone.agent=true",
                AgentServer.class.getName()).directory(parent.toFile()).redirectErrorStream(true).start();
        try (Connection connection = DriverManager.getConnection(db.getProperty("url"), db.getProperty("username"), db.getProperty("password"));
             Statement statement = connection.createStatement()) {
            // Blocks until the agent reports it has started, so the upgrade runs below find it
            // listening.
            String token = agentToken(server);
            statement.execute("CREATE SCHEMA " + schema);
            statement.execute("SET search_path TO " + schema);
            statement.execute("CREATE TABLE pcnode (id BIGINT PRIMARY KEY, node_name VARCHAR(255), version VARCHAR(255))");
            statement.execute("CREATE TABLE pcappservernodedetails (id BIGINT PRIMARY KEY, server_id BIGINT, app_role INT, build_version VARCHAR(255))");
            statement.execute("CREATE TABLE pcservertable (id BIGINT PRIMARY KEY, server_hostname VARCHAR(255))");
            // One row per node holding its gRPC port and encrypted access token; node 1 is the
            // parent (version 6010) and node 2 the child (6000).
            statement.execute("CREATE TABLE pcbundledgrpc (node_id BIGINT PRIMARY KEY, grpc_port INT, access_token VARCHAR(1000))");
            statement.execute("INSERT INTO pcservertable VALUES (1, 'localhost')");
            statement.execute("INSERT INTO pcnode VALUES (1, 'App-1', '6010'), (2, 'App-2', '6000')");
            statement.execute("INSERT INTO pcappservernodedetails VALUES (1, 1, 1, '6010'), (2, 1, 2, '6000')");
            // Encrypted with the child's crypto key; both rows first get a wrong token, so the
            // first run is refused with UNAUTHENTICATED and exit code 255.
            String wrong = encrypt(child, "not-" + token);
            execute(connection, "INSERT INTO pcbundledgrpc VALUES (1, ?, ?), (2, 1, ?)", port, wrong, wrong);
            try {
                Run refused = run(child, child, PCUpgradeManager.class);
                assertEquals(255, refused.exitCode, refused.output);
                assertTrue(refused.output.contains("UNAUTHENTICATED"), refused.output);

                // Only node 1's token is corrected; jre and lib then arrive in *_new_opefw folders
                // for the post-upgrade step, while webapps and conf are written in place.
                execute(connection, "UPDATE pcbundledgrpc SET access_token = ? WHERE node_id = 1", encrypt(child, token));
                Run upgraded = run(child, child, PCUpgradeManager.class);
                assertEquals(0, upgraded.exitCode, upgraded.output);
                for (String file : List.of("jre_new_opefw/release", "lib_new_opefw/opefw-commons.jar", "webapps/index.html", "conf/build_info.properties")) {
                    assertTrue(Files.readString(child.resolve(file)).startsWith("6010 "), file);
                }
                assertTrue(Files.readString(child.resolve("conf/database_params.conf")).contains(schema), "an excluded file stays");
                // Both the child's node row and its app server row now record 6010.
                assertEquals("6010 6010", rows(statement, "SELECT n.version || ' ' || d.build_version FROM pcnode n JOIN pcappservernodedetails d ON n.id = d.id WHERE n.id = 2"));
                // Running the upgrade again afterwards exits with 1.
                assertEquals(1, run(child, child, PCUpgradeManager.class).exitCode);
            } finally {
                statement.execute("DROP SCHEMA " + schema + " CASCADE");
            }
        } finally {
            // Stops the agent even when a test step fails; waitFor caps the wait at 30 seconds.
            server.destroy();
            server.waitFor(30, TimeUnit.SECONDS);
        }
    }

    /** The key the standalone AgentServer logs, read from its output up to its start. */
    private static String agentToken(Process agent) throws Exception {
        BufferedReader output = new BufferedReader(new InputStreamReader(agent.getInputStream(), StandardCharsets.UTF_8));
        String token = null;
        String line;
        // Reads lines up to the start message; each line that consists only of INFO: and 43
        // characters of letters, digits, '_' or '-' replaces the token, so the last such line
        // before the start wins.
        while ((line = output.readLine()) != null && !line.contains("AGENT Server started")) {
            Matcher key = Pattern.compile("^INFO:   ([A-Za-z0-9_-]{43})$").matcher(line);
            token = key.find() ? key.group(1) : token;
        }
        // If the stream ends before the start line, line is null and the test fails here.
        assertTrue(line != null && token != null, "the agent stopped before it started");
        return token;
    }

    @Test
    void migrationCliSetsUpRemoteDfsAndStopsTheDatabaseMoveAtTheTargetsTakenPort() throws Exception {
        Properties db = new Properties();
        try (var in = Files.newInputStream(Paths.get("server/conf/database_params.conf"))) {
            db.load(in);
        }
        String schema = "mig_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path home = copyOfServerHome(work.resolve("primary"));
        Path target = copyOfServerHome(work.resolve("target"));
        Path grpc = target.resolve("conf/PC/GRPC/grpc_config.json");
        Files.writeString(grpc, Files.readString(grpc).replace("9500", String.valueOf(port)));
        Files.writeString(home.resolve("conf/database_params.conf"), "url=" + db.getProperty("url") + "?currentSchema=" + schema
                + "\nusername=" + db.getProperty("username") + "\npassword=" + db.getProperty("password") + "\n");
        // Gives the migration CLI the fresh schema as its database name.
        Files.writeString(home.resolve("conf/PC/pc_global.properties"), "\ndatabase.config.db.name=" + schema + "\n", StandardOpenOption.APPEND);
        Files.createDirectories(home.resolve("bin"));
        Files.writeString(home.resolve("bin/repmgr.zip"), "repmgr");
        // the agent extracts the DFS archive with the bundled 7-Zip: Debian's takes its place
        Path sevenZip = Stream.of(System.getenv("PATH").split(":")).map(dir -> Paths.get(dir, "7zz")).filter(Files::isExecutable).findFirst().orElseThrow();
        Files.createDirectories(target.resolve("lib/archiver/linux/x86-64"));
        // The target agent looks for its archiver at this path, so the 7zz found on PATH is linked
        // there.
        Files.createSymbolicLink(target.resolve("lib/archiver/linux/x86-64/7zzs"), sevenZip);
        // remote DFS refuses a primary database on a loopback address: the database server row names this machine's own
        String address = NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
                .filter(a -> a instanceof Inet4Address && !a.isLoopbackAddress()).findFirst().orElseThrow().getHostAddress();

        Process agent = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "-Dserver.home=" + target.toAbsolutePath(), "-Dis.standalone.agent=true",
                AgentServer.class.getName()).directory(target.toFile()).redirectErrorStream(true).start();
        try (Connection connection = DriverManager.getConnection(db.getProperty("url"), db.getProperty("username"), db.getProperty("password"));
             Statement statement = connection.createStatement()) {
            String token = agentToken(agent);
            statement.execute("CREATE SCHEMA " + schema);
            try {
                // Each input line answers one prompt in order: the choice 9 is reported as
                // invalid, then 2 and 2 reach the delete DFS config message.
                Run menu = runWithInput(home, home, MigrationCli.class, "9\n2\n2\n");
                assertTrue(menu.output.contains("Invalid option \"9\""), menu.output);
                assertTrue(menu.output.contains("Delete DFS Config option is not implemented yet"), menu.output);

                statement.execute("SET search_path TO " + schema);
                // Server 7 is the target on localhost; server 8 hosts the primary database at this
                // machine's non-loopback address.
                execute(connection, "INSERT INTO pcservertable (id, server_name, server_hostname, server_ip) VALUES (7, 'TARGET', 'localhost', 'localhost'), "
                        + "(8, 'DB', ?, ?)", address, address);
                statement.execute("INSERT INTO pcnode (id, node_name, type_id, active_status, is_enabled, node_status) VALUES (301, 'DB-1', 1, 1, true, 1)");
                statement.execute("INSERT INTO pcnodeconnectiondetails (node_id, server_id, port, secure_connection) VALUES (301, 8, 5432, false)");
                statement.execute("INSERT INTO pcdbnodedetails (node_id, db_type, db_role, db_name) VALUES (301, 1, 1, 'ear')");
                // Database node 301 on server 8 at port 5432, with the postgres password recorded
                // in dbcredentialsaudit.
                execute(connection, "INSERT INTO dbcredentialsaudit VALUES ('postgres', ?)", db.getProperty("password"));
                // Answers: option 1, option 1, target server 7, the agent's port, then a wrong
                // token, which the agent refuses.
                Run refused = runWithInput(home, home, MigrationCli.class, "1\n1\n7\n" + port + "\nnot-" + token + "\n");
                assertEquals(255, refused.exitCode, refused.output);
                assertTrue(refused.output.contains("UNAUTHENTICATED"), refused.output);

                // With the right token the move reaches the target's port check and stops with
                // exit code 255, because port 5432 is expected to be in use on this machine.
                Run reached = runWithInput(home, home, MigrationCli.class, "1\n1\n7\n" + port + "\n" + token + "\n");
                assertEquals(255, reached.exitCode, reached.output);
                assertTrue(reached.output.contains("Database port 5432 is not available in target server"), reached.output);

                Path link = target.resolve("lib/archiver/linux/x86-64/7zzs");
                Files.delete(link); // without its 7-Zip the agent's DFS_DEPLOY answers failure: no DFS node
                Run failed = runWithInput(home, home, MigrationCli.class, "2\n1\n7\n" + port + "\n" + token + "\n");
                // The failed deploy leaves no node of type 5; the run's output serves as the
                // failure message.
                assertEquals("", rows(statement, "SELECT node_name FROM pcnode WHERE type_id = 5"), failed.output);
                Files.createSymbolicLink(link, sevenZip);
                // With the link restored option 2 succeeds: the target's database_params.conf now
                // reaches the primary's address on 5432, StartDBServer is false, and a CFS node on
                // server 7 at the agent's port is recorded.
                Run dfs = runWithInput(home, home, MigrationCli.class, "2\n1\n7\n" + port + "\n" + token + "\n");
                assertEquals(0, dfs.exitCode, dfs.output);
                assertTrue(Files.readString(target.resolve("conf/database_params.conf")).contains("//" + address + ":5432/"), "the agent applied the archive");
                assertEquals("false", new com.adventnet.persistence.ConfigurationParser(
                        target.resolve("conf/Persistence/persistence-configurations.xml").toString()).getConfigurationValue("StartDBServer"));
                assertEquals("CFS:7:" + port, rows(statement, "SELECT n.node_name || ':' || c.server_id || ':' || c.port FROM pcnode n "
                        + "JOIN pcnodeconnectiondetails c ON n.id = c.node_id WHERE n.type_id = 5"));
            } finally {
                statement.execute("DROP SCHEMA " + schema + " CASCADE");
            }
        } finally {
            agent.destroy();
            agent.waitFor(30, TimeUnit.SECONDS);
        }
    }

    /**
     * Files.walk visits each folder before its entries and Files.copy creates a directory empty,
     * so folders exist before their files are copied; the first path is server itself, whose
     * relative path is empty, so home itself is created and must not already exist.
     */
    private static Path copyOfServerHome(Path home) throws Exception {
        try (var files = Files.walk(Paths.get("server"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, home.resolve(Paths.get("server").relativize(file).toString()));
            }
        }
        return home;
    }

    /**
     * Sets crypto.key.file to the given home's key only while encryptPassword runs, so the token
     * is encrypted with that home's key, then clears it so later steps in this JVM don't use it.
     */
    private static String encrypt(Path home, String token) {
        System.setProperty("crypto.key.file", home.resolve("conf/PC/crypto.key").toString());
        try {
            return GrpcEntity.builder().build().encryptPassword(token);
        } finally {
            System.clearProperty("crypto.key.file");
        }
    }

    @Test
    void appServerMigrationZipPacksTheHomeWithoutPgsqlAndLogs() throws Exception {
        // Without conf/PC/pc_global.properties the program exits with 1 and names that file.
        Run missing = run(work, work, PCAppServerMigrationZIP.class);
        assertEquals(1, missing.exitCode, missing.output);
        assertTrue(missing.output.contains("pc_global.properties"), missing.output);

        Files.createDirectories(work.resolve("conf/PC"));
        Files.copy(Paths.get("server/conf/PC/pc_global.properties"), work.resolve("conf/PC/pc_global.properties"));
        // One file each in lib, pgsql and logs, each holding its own path as content.
        for (String file : List.of("lib/app.jar", "pgsql/data/PG_VERSION", "logs/server.log")) {
            Files.createDirectories(work.resolve(file).getParent());
            Files.writeString(work.resolve(file), file);
        }
        Run packed = run(work, work, PCAppServerMigrationZIP.class);
        assertEquals(0, packed.exitCode, packed.output);
        List<String> files = new ArrayList<>();
        // Lists the archive's file entries with commons-compress; the expected list shows that
        // pgsql and logs are left out.
        try (SevenZFile archive = new SevenZFile(work.resolve("PCAppMigration.7z").toFile())) {
            for (SevenZArchiveEntry entry : archive.getEntries()) {
                if (!entry.isDirectory()) {
                    files.add(entry.getName());
                }
            }
        }
        assertEquals(List.of("conf/PC/pc_global.properties", "lib/app.jar"), files);
    }

    @Test
    void remoteDfsServerAnswersPingOnlyToTheTokenStoredForTheDfsNode() throws Exception {
        Properties db = new Properties();
        try (var in = Files.newInputStream(Paths.get("server/conf/database_params.conf"))) {
            db.load(in);
        }
        String schema = "dfs_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Files.createDirectories(work.resolve("conf/PC/GRPC"));
        Files.copy(Paths.get("server/conf/PC/data-dictionary.xml"), work.resolve("conf/PC/data-dictionary.xml"));
        Files.writeString(work.resolve("conf/database_params.conf"), "url=" + db.getProperty("url") + "?currentSchema=" + schema
                + "\nusername=" + db.getProperty("username") + "\npassword=" + db.getProperty("password") + "\n");
        Files.writeString(work.resolve("conf/PC/pc_global.properties"), "database.config.db.name=" + schema + "\n");
        // A minimal gRPC config that gives only the default server's port.
        Files.writeString(work.resolve("conf/PC/GRPC/grpc_config.json"), "{\"grpc_servers\": {\"default\": {\"port\": " + port + "}}}");
        String token = UUID.randomUUID().toString();
        System.setProperty("crypto.key.file", work.resolve("conf/PC/crypto.key").toString());
        String encrypted;
        try {
            encrypted = GrpcEntity.builder().build().encryptPassword(token);
        } finally {
            System.clearProperty("crypto.key.file");
        }
        try (Connection connection = DriverManager.getConnection(db.getProperty("url"), db.getProperty("username"), db.getProperty("password"));
             Statement statement = connection.createStatement()) {
            statement.execute("CREATE SCHEMA " + schema);
            // The test creates no tables; the inserts below rely on them existing once the server
            // has started with the copied data dictionary.
            Process server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                    System.getProperty("java.class.path"), "-Dserver.home=" + work.toAbsolutePath(), RemoteDFSGrpcServer.class.getName())
                    .directory(work.toFile()).redirectErrorStream(true).start();
            try {
                BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
                String line;
                // The loop body is empty: it only reads output until the start line appears.
                while ((line = output.readLine()) != null && !line.contains("Remote DFS Server started successfully")) {
                }
                assertTrue(line != null, "the server stopped before it started");
                statement.execute("SET search_path TO " + schema);
                // Registers DFS node 501 of type 5 on the server's port, with its encrypted token
                // in pcbundledgrpc and use_interceptor set to true.
                statement.execute("INSERT INTO pcnode (id, node_name, type_id, active_status, is_enabled, node_status) VALUES (501, 'DFS-1', 5, 1, true, 1)");
                execute(connection, "INSERT INTO pcnodeconnectiondetails (node_id, server_id, port, secure_connection) VALUES (501, 1, ?, false)", port);
                statement.execute("INSERT INTO pcdfsdetails (id, install_path, enabled) VALUES (501, 'dfs', true)");
                statement.execute("INSERT INTO pcbasedfsreplicationstatus (id, replication_status) VALUES (501, 0)");
                execute(connection, "INSERT INTO pcbundledgrpc (node_id, grpc_port, access_token, use_interceptor) VALUES (501, ?, ?, true)",
                        port, encrypted);

                // With the stored token, the ping answers PING_STATUS true.
                assertEquals(true, GrpcUtil.unpackAny(AgentReqDispatcher.getInstance().sendReq(dfsChannel("dfs-right", port, token),
                        "PING_PROCESSOR").getRespBodyOrThrow("PING_STATUS"), Boolean.class));
                // With any other token the call fails with UNAUTHENTICATED.
                StatusRuntimeException refused = assertThrows(StatusRuntimeException.class,
                        () -> AgentReqDispatcher.getInstance().sendReq(dfsChannel("dfs-wrong", port, "not-" + token), "PING_PROCESSOR"));
                assertEquals(io.grpc.Status.Code.UNAUTHENTICATED, refused.getStatus().getCode());
            } finally {
                // The server is stopped before the schema is dropped.
                server.destroy();
                server.waitFor(30, TimeUnit.SECONDS);
                statement.execute("DROP SCHEMA " + schema + " CASCADE");
            }
        }
    }

    /**
     * Builds a channel to localhost whose interceptor sends the given token and client name; each
     * call in the test uses its own name.
     */
    private static GrpcChannel dfsChannel(String name, int port, String token) throws Exception {
        DefaultClientTokenInterceptor interceptor = new DefaultClientTokenInterceptor() {
            @Override
            protected String getAccessToken() {
                return token;
            }

            @Override
            protected String getClientName() {
                return name;
            }
        };
        return GrpcChannel.newChannel(name, GrpcChannelConfig.builder().hostAddress("localhost").port(port)
                .addGlobalClientInterceptors(interceptor).build()).createChannel();
    }

    /**
     * Binds the parameters in order to placeholders 1, 2, and so on.
     */
    private static void execute(Connection connection, String sql, Object... params) throws Exception {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            statement.execute();
        }
    }

    /**
     * Joins the first column of every row with single spaces; no rows give an empty string.
     */
    private static String rows(Statement statement, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                rows.add(resultSet.getString(1));
            }
        }
        return String.join(" ", rows);
    }

    /**
     * The default server home is the server folder relative to the test's own working directory.
     */
    private static Run run(Path directory, Class<?> main, String... args) throws Exception {
        return run(directory, Paths.get("server"), main, args);
    }

    private static Run run(Path directory, Path serverHome, Class<?> main, String... args) throws Exception {
        return runWithInput(directory, serverHome, main, "", args);
    }

    /** Runs the main with the given text on its standard input. */
    private static Run runWithInput(Path directory, Path serverHome, Class<?> main, String input, String... args) throws Exception {
        // Uses the java of the running JRE and the test's class path, with the arguments after the
        // main class.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dserver.home=" + serverHome.toAbsolutePath(),
                main.getName()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(directory.toFile()).redirectErrorStream(true).start();
        // Closing stdin after the input marks the end of input, so a program reading past the
        // given answers gets end of stream instead of waiting.
        try (var stdin = process.getOutputStream()) {
            stdin.write(input.getBytes(StandardCharsets.UTF_8));
        }
        // Reads all output before waiting, so the child can't block on a full pipe; after that,
        // waitFor allows up to 120 seconds.
        byte[] output = process.getInputStream().readAllBytes();
        assertTrue(process.waitFor(120, TimeUnit.SECONDS));
        return new Run(process.exitValue(), new String(output, StandardCharsets.UTF_8));
    }

    /**
     * Exit code and merged stdout/stderr of one finished run.
     */
    private record Run(int exitCode, String output) {
    }
}
