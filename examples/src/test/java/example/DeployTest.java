/*
 * Tests the primary's "deploy" action for an app node and for a remote controller node. Setup
 * builds a primary server.home on free ports in a random schema, runs PlatformStart once in a
 * child JVM for one second, writes the key and config files a deploy sends, then starts the
 * platform in this JVM and serves ConfigActionExample on a free port. Each test makes a target
 * home, starts AgentServer on it in a child JVM and posts the node's JSON as action "deploy".
 * Child JVMs log to out.log in their home, which the tests poll; every child is kept in PROCESSES
 * and killed in @AfterAll, which also drops the schema.
 */
package example;

import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCDefaultServiceGrpc;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCRequest;
import com.zoho.onprem.fw.pc.core.components.general.config.entity.GrpcEntity;
import com.zoho.onprem.fw.pc.core.components.grpc.interceptor.DefaultClientTokenInterceptor;
import com.zoho.onprem.fw.pc.core.components.grpc.util.GrpcUtil;
import com.zoho.onprem.fw.pc.core.components.multiapp.clientserver.PCRequestDispatcher;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;
import com.zoho.toolkit.grpc.commons.client.GrpcChannelConfig;

import io.grpc.StatusRuntimeException;

import org.eclipse.jetty.server.Server;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The two deploys of the primary through the web action's "deploy" (ConfigActionExample's actions in the platform
 * started here, after a first start in a JVM of its own), each to a node agent (AgentServer, a JVM of its own) on a
 * server.home copy: a child app node, registered on its next start and reached over gRPC with the token given in its
 * JSON; and a remote controller node, whose agent runs the FILE_DML, XML_FILE and JSON_FILE tasks.
 */
class DeployTest {

    /**
     * No schema in the url; each use appends currentSchema or drops the schema outside it.
     */
    private static final String DB = "jdbc:postgresql://localhost:5432/ear";
    private static final List<Process> PROCESSES = new ArrayList<>();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static Path primary;
    private static String schema;
    private static String url;
    /**
     * Random per run; node() encrypts it into the node's gRPC entity, and the refused channel
     * sends it with a prefix.
     */
    private static String token;

    @BeforeAll
    static void startPrimary() throws Exception {
        schema = "dep_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        // A plain copy: the primary's own database, crypto and gRPC settings are written below.
        primary = home(null);
        Files.writeString(primary.resolve("conf/database_params.conf"), "url=" + DB + "?currentSchema=" + schema + "\nusername=postgres\npassword=postgres\n");
        // Appended after a newline, so the name lands on its own line even when the copied file
        // lacks a trailing newline.
        Files.writeString(primary.resolve("conf/PC/pc_global.properties"), "\ndatabase.config.db.name=" + schema + "\n", StandardCharsets.UTF_8,
            java.nio.file.StandardOpenOption.APPEND);
        Path rocks = primary.resolve("conf/PC/RocksDB/rocksdb.json");
        // Relative data paths become absolute under this home, so the child JVM and this JVM open
        // the same store.
        Files.writeString(rocks, Files.readString(rocks).replace("\"rocksdb/data/", "\"" + primary + "/rocksdb/data/"));
        // The ColDB gRPC config needs a port of its own beside the one home() already set in conf.
        setPort(primary.resolve("ColDB/conf/PC/GRPC/grpc_config.json"), freePort());
        Files.createDirectories(primary.resolve("ColDB/bin"));
        Files.copy(Paths.get("..", "stubs", "bin", "app_ctl.sh"), primary.resolve("ColDB/bin/app_ctl.sh"));
        // The argument 1 makes PlatformStart shut down after one second and exit 0; a failed start
        // exits 1.
        Process first = java(primary, "example.PlatformStart", "1");
        assertTrue(first.waitFor(120, TimeUnit.SECONDS));
        // The child's log is the failure message, so a failed start shows its stack trace.
        assertEquals(0, first.exitValue(), Files.readString(primary.resolve("out.log")));
        // the files the deploys send, as the product installs them
        for (String f : List.of("conf/security-privatekey.xml", "ColDB/conf/security-privatekey.xml", "webapps/ROOT/WEB-INF/conf/security-privatekey.xml",
            "bin/isc_key.lock", "masterKey", "masterIV")) {
            // Some of these directories are not in the copied tree, so parents are created first.
            Files.createDirectories(primary.resolve(f).getParent());
            Files.writeString(primary.resolve(f), "key");
        }
        // The controller test later checks that this key line reaches the target's
        // configuration.properties.
        Files.writeString(primary.resolve("ColDB/conf/configuration.properties"), "internalrequest.publickey=PUBKEY-1\n");
        Files.writeString(primary.resolve("conf/customer-config.xml"), "<customer-config><configuration name=\"StartDBServer\" value=\"false\"/></customer-config>");

        System.setProperty("server.home", primary.toString());
        // Runs the platform in this JVM with its shutdown hook; a failed start ends the JVM with
        // exit code 1 instead of throwing.
        PlatformStart.start(primary.toString());
        // Port 0 lets Jetty pick a free port, read back for the base url.
        Server jetty = ConfigActionExample.serve(0);
        url = "http://localhost:" + ConfigActionExample.port(jetty) + "/";
        token = UUID.randomUUID().toString();
    }

    @AfterAll
    static void stop() throws Exception {
        PROCESSES.forEach(Process::destroyForcibly);
        // The ColDB script is shut down separately, since it is not one of the processes in the
        // list.
        new ProcessBuilder("sh", "app_ctl.sh", "shutdown").directory(primary.resolve("ColDB/bin").toFile()).start().waitFor(30, TimeUnit.SECONDS);
        try (Connection c = DriverManager.getConnection(DB, "postgres", "postgres")) {
            c.createStatement().execute("DROP SCHEMA IF EXISTS " + schema + " CASCADE");
        }
    }

    @Test
    void appNodeIsDeployedRegisteredAndReachedWithItsToken() throws Exception {
        // home(primary) copies the database, crypto key and gRPC settings, so the target uses the
        // same schema and crypto key as the primary.
        Path target = home(primary);
        // Turns the Controller service off on the target.
        Files.writeString(target.resolve("conf/PC/pc_service.conf"), "Controller.isEnabled=false\n");
        // Read after home() set the free port, so it is the port the target's agent listens on.
        int grpcPort = readPort(target);
        startAgent(target);
        // node() gives the fields both deploys share; pcAppNodeDetails adds the app node's part.
        JSONObject node = node("App-2", 2, target, grpcPort).put("pcAppNodeDetails",
            new JSONObject().put("serverId", 1).put("appRole", 2).put("deploymentType", 1).put("leaderPriority", 200));

        // The copy goes through toString so renaming it to "DEFAULT" leaves node unchanged; the
        // existing DEFAULT node makes this deploy fail with 500.
        assertEquals(500, deploy("appnodes", new JSONObject(node.toString()).put("nodeName", "DEFAULT")).statusCode(), "a taken name");
        assertEquals(200, deploy("appnodes", node).statusCode());
        // Spaces are removed so the check matches however the JSON was indented, e.g.
        // "is_autoregister": "true".
        assertTrue(Files.readString(target.resolve("conf/PC/distribution.json")).replace(" ", "").contains("\"is_autoregister\":\"true\""));
        assertTrue(Files.exists(target.resolve("PCAppMigration.7z")) && Files.exists(target.resolve("webapps/ROOT/WEB-INF/conf/security-privatekey.xml")));

        // The last process started is the target's agent; it is killed and waited for before
        // PlatformStart runs on the same home.
        PROCESSES.get(PROCESSES.size() - 1).destroyForcibly().waitFor();
        // Without an argument PlatformStart runs until the JVM stops; the test only needs this
        // process to end within 120 s and reads its log, not its exit code.
        Process next = java(target, "example.PlatformStart");
        assertTrue(next.waitFor(120, TimeUnit.SECONDS));
        // java() truncates out.log at each start, so the log holds only this run and not the
        // agent's.
        assertTrue(Files.readString(target.resolve("out.log")).contains("Node registered successfully"), Files.readString(target.resolve("out.log")));
        JSONObject row = null;
        // The answer lists every app node; row ends as the last one named App-2.
        for (Object o : new JSONArray(HTTP.send(HttpRequest.newBuilder(URI.create(url + "appnodes?action=get")).build(), HttpResponse.BodyHandlers.ofString()).body())) {
            row = "App-2".equals(((JSONObject) o).optString("nodeName")) ? (JSONObject) o : row;
        }
        assertEquals(true, row.getJSONObject("grpcEntity").getBoolean("useInterceptor"));

        // A third start that is not awaited; the loop below polls its log for the line
        // PlatformStart.main prints after starting.
        java(target, "example.PlatformStart");
        // The first wait ends at 150 s, and the request loop may run to deadline + 150 s, up to
        // 300 s after this line.
        long deadline = System.currentTimeMillis() + 150_000;
        while (!Files.readString(target.resolve("out.log")).contains("Platform started") && System.currentTimeMillis() < deadline) {
            Thread.sleep(1000);
        }
        // the connection retriever's request from the primary, with the token of the node's row (its channel may still
        // be backing off from the scheduled retriever's tries while the node was down)
        PCRequest check = PCRequest.newBuilder().setServiceName("DB_CONNECTION_CHECKER").build();
        // Stays null until the node answers; a StatusRuntimeException means the channel is not
        // ready yet, so the request is retried each second.
        Boolean status = null;
        while (status == null && System.currentTimeMillis() < deadline + 150_000) {
            try {
                // Sent through the primary's dispatcher to the row's nodeId with the token stored
                // in that row; the reply's "dbConnectionStatus" is unpacked as a Boolean.
                status = GrpcUtil.unpackAny(PCRequestDispatcher.INSTANCE().sendReq(row.getLong("nodeId"), check).getRespBodyOrThrow("dbConnectionStatus"), Boolean.class);
            } catch (StatusRuntimeException e) {
                Thread.sleep(1000);
            }
        }
        assertEquals(true, status);
        // A channel straight to the target's gRPC port whose interceptor sends "wrong-" plus the
        // token, so it never equals the registered one.
        GrpcChannel wrong = GrpcChannel.newChannel("wrong", GrpcChannelConfig.builder().hostAddress("127.0.0.1").port(grpcPort)
            .addGlobalClientInterceptors(new DefaultClientTokenInterceptor() {
                protected String getAccessToken() {
                    return "wrong-" + token;
                }

                protected String getClientName() {
                    return "test";
                }
            }).build()).createChannel();
        StatusRuntimeException refused = assertThrows(StatusRuntimeException.class, () -> wrong.newStub(PCDefaultServiceGrpc::newBlockingStub).onMessage(check));
        // The target's server refuses the call with status UNAUTHENTICATED rather than answering
        // it.
        assertEquals("UNAUTHENTICATED", refused.getStatus().getCode().name());
    }

    @Test
    void remoteControllerIsDeployedByItsTasks() throws Exception {
        // No primary settings are copied; the deploy's tasks write what the target needs.
        Path target = home(null);
        Files.copy(target.resolve("ColDB/conf/build_info.properties"), target.resolve("conf/build_info.properties"));
        Files.writeString(target.resolve("conf/product-config.xml"), "<configuration name=\"StartDBServer\" value=\"false\"/>\n");
        Files.createDirectories(target.resolve("bin"));
        // An empty lock the deploy must remove, as checked after the deploy.
        Files.writeString(target.resolve("bin/register.lock"), "");
        // Empty, so the public key line found after the deploy can only come from the deploy.
        Files.writeString(target.resolve("conf/configuration.properties"), "");
        startAgent(target);
        // serverType 21 is the node_type the query below counts in pcnodedeploymentdetails.
        JSONObject node = node("Controller-2", 21, target, readPort(target)).put("controllerNodeDetails", new JSONObject().put("isBundled", false).put("controllerType", 2));

        assertEquals(200, deploy("controllers", node).statusCode());
        assertFalse(Files.exists(target.resolve("bin/register.lock")));
        assertTrue(Files.readString(target.resolve("conf/customer-config.xml")).contains("<configuration name=\"StartDBServer\" value=\"true\"/>"));
        assertTrue(Files.readString(target.resolve("conf/PC/distribution.json")).contains("\"node_type\": \"Controller\""));
        assertTrue(Files.readString(target.resolve("conf/configuration.properties")).contains("internalrequest.publickey=PUBKEY-1"));
        // Connects inside the primary's schema, where the deploy records its row.
        try (Connection c = DriverManager.getConnection(DB + "?currentSchema=" + schema, "postgres", "postgres");
             ResultSet rs = c.createStatement().executeQuery("SELECT count(*) FROM pcnodedeploymentdetails WHERE node_type = 21")) {
            assertTrue(rs.next() && rs.getInt(1) == 1, "the deployment is recorded");
        }
    }

    /** The node's JSON: on the server DEFAULT (1), the target's https port, its agent's gRPC port with the token. */
    private static JSONObject node(String name, int serverType, Path target, int grpcPort) throws Exception {
        // (?s) lets . cross newlines and the greedy prefix leaves the last Connector port as group
        // 1; replaceAll then reduces the whole file to it, e.g. Connector port="51234" gives
        // "51234". With no Connector the whole file comes back and parseInt throws.
        String port = Files.readString(target.resolve("conf/server.xml")).replaceAll("(?s).*Connector port=\"(\\d+)\".*", "$1");
        return new JSONObject().put("nodeName", name).put("serverType", serverType).put("isEnabled", true).put("activeStatus", 1).put("nodeStatus", 1)
            .put("version", "1.0").put("connectionDetails", new JSONObject().put("serverId", 1).put("port", Integer.parseInt(port)).put("isSecureConnection", true))
            .put("grpcEntity", new JSONObject().put("grpcPort", grpcPort).put("accessToken", GrpcEntity.builder().build().encryptPassword(token)).put("useInterceptor", true))
            .put("gracePeriodTracker", new JSONObject().put("gracePeriodStartDate", 0).put("gracePeriodExpiryDate", 0));
    }

    /**
     * The JSON is URL-encoded so its braces, quotes and colons pass as one form field "data".
     */
    private static HttpResponse<String> deploy(String action, JSONObject node) throws Exception {
        String form = "action=deploy&data=" + URLEncoder.encode(node.toString(), StandardCharsets.UTF_8);
        return HTTP.send(HttpRequest.newBuilder(URI.create(url + action)).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** A copy of 001_zoho/server on free ports; a target of the primary gets its database, crypto key and gRPC settings. */
    private static Path home(Path primaryHome) throws Exception {
        Path home = Files.createTempDirectory("deploy-home");
        // Copying "dir/." puts the tree's contents, hidden files included, into home instead of a
        // subdirectory.
        new ProcessBuilder("cp", "-r", new File("../001_zoho/server").getAbsolutePath() + "/.", home.toString()).start().waitFor();
        if (primaryHome != null) {
            // A target shares these four files with its primary, so both see the same database,
            // crypto key and gRPC settings before its own port is set below.
            for (String f : List.of("conf/database_params.conf", "conf/PC/pc_global.properties", "conf/PC/crypto.key", "conf/PC/GRPC/grpc_config.json")) {
                Files.copy(primaryHome.resolve(f), home.resolve(f), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        setPort(home.resolve("conf/PC/GRPC/grpc_config.json"), freePort());
        Path serverXml = home.resolve("conf/server.xml");
        // Every "8443" in server.xml becomes one free port, so each home's https Connector differs
        // from the others'.
        Files.writeString(serverXml, Files.readString(serverXml).replace("8443", String.valueOf(freePort())));
        return home;
    }

    /**
     * Polls the agent's log every 500 ms for up to 60 s and returns at the deadline without
     * asserting.
     */
    private static void startAgent(Path home) throws Exception {
        java(home, "com.zoho.onprem.fw.agent.AgentServer");
        long deadline = System.currentTimeMillis() + 60_000;
        while (!Files.readString(home.resolve("out.log")).contains("AGENT Server started") && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
        }
    }

    /**
     * A child JVM with this JVM's classpath, working in home, its stderr merged into stdout and
     * written to home/out.log, which each start truncates.
     */
    private static Process java(Path home, String... mainAndArgs) throws Exception {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Dserver.home=" + home,
            "-cp", System.getProperty("java.class.path")));
        command.addAll(List.of(mainAndArgs));
        Process process = new ProcessBuilder(command).directory(home.toFile()).redirectErrorStream(true).redirectOutput(home.resolve("out.log").toFile()).start();
        PROCESSES.add(process);
        return process;
    }

    /**
     * The port home() wrote into grpc_servers.default, which the agent listens on.
     */
    private static int readPort(Path home) throws Exception {
        return new JSONObject(Files.readString(home.resolve("conf/PC/GRPC/grpc_config.json"))).getJSONObject("grpc_servers").getJSONObject("default").getInt("port");
    }

    private static void setPort(Path grpcConfig, int port) throws Exception {
        JSONObject json = new JSONObject(Files.readString(grpcConfig));
        json.getJSONObject("grpc_servers").getJSONObject("default").put("port", port);
        Files.writeString(grpcConfig, json.toString(2));
    }

    /**
     * The socket is closed on return, so the port is only known to be free at that moment.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
