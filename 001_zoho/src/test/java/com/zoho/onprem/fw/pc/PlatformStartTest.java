/*
 * Starts the whole platform once in this JVM, on a temporary copy of the shipped server directory
 * and a fresh PostgreSQL schema, then drives it over a plaintext gRPC channel and through the
 * component APIs. Tests run in a fixed @Order sequence because they share that one running
 * instance: echo, health and broadcast over gRPC; then registering and checking a database node
 * and a Redis node; then an upgrade request that rewrites this node's version rows; then destroy,
 * whose shutdown log messages a root-logger handler has collected; last, two child JVMs on a
 * second schema. Both schemas are dropped after all tests.
 */
package com.zoho.onprem.fw.pc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.QueryConstructor;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.common.component.config.entity.NodeConnectionDetails;
import com.zoho.onprem.fw.pc.common.component.config.entity.NodeCredential;
import com.zoho.onprem.fw.pc.core.communication.broadcast.Broadcaster;
import com.zoho.onprem.fw.pc.core.communication.broadcast.BroadcasterFactory;
import com.zoho.onprem.fw.pc.core.communication.broadcast.grpc.GrpcBroadcasterConfig;
import com.zoho.onprem.fw.pc.core.communication.broadcast.grpc.io.BroadcastMessage;
import com.zoho.onprem.fw.pc.core.communication.broadcast.grpc.io.PCBroadcastServiceGrpc;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.GrpcRequestDispatcherService;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCDefaultServiceGrpc;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCRequest;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCResponse;
import com.zoho.onprem.fw.pc.core.components.grpc.server.service.io.GrpcHealthServiceGrpc;
import com.zoho.onprem.fw.pc.core.components.grpc.server.service.io.PingRequest;
import com.zoho.onprem.fw.pc.core.components.grpc.util.GrpcUtil;
import com.zoho.onprem.fw.pc.core.components.rdb.PCRdbAPI;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBNode;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBNodeDetails;
import com.zoho.onprem.fw.pc.core.components.redis.PCRedisAPI;
import com.zoho.onprem.fw.pc.core.components.redis.config.node.RedisNode;
import com.zoho.onprem.fw.pc.core.components.redis.config.node.RedisNodeDetails;
import com.zoho.onprem.fw.pc.core.components.redis.metrics.RedisMetricsService;
import com.zoho.onprem.fw.pc.core.components.server.PCServerAPI;
import com.zoho.onprem.fw.pc.core.components.server.ServerEntity;
import com.zoho.onprem.fw.pc.core.service.ServiceManager;
import com.zoho.onprem.fw.pc.common.ear.PCEnDecryptUtil;
import com.zoho.onprem.fw.update.installer.grpc.io.UpgradeRequest;
import com.zoho.onprem.fw.update.installer.grpc.io.UpgradeResponse;
import com.zoho.onprem.fw.update.installer.grpc.io.UpgradeServiceGrpc;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import redis.clients.jedis.Jedis;

import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The platform started as PlatformStart (examples) starts it: a copy of the shipped server.home, persistence on a
 * schema of its own (so the PCService rows come from the data dictionary's initial data), PCService.create. The
 * gRPC server takes a free port; the RocksDB pools live under the copy.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlatformStartTest {

    /**
     * Started once in start and destroyed by the shutdown test, so tests ordered after that one
     * must not need it.
     */
    private static PCService service;
    private static ManagedChannel channel;
    /**
     * Random per run, so parallel or earlier runs on the same database don't collide.
     */
    private static String schema;
    /**
     * Filled from any logging thread of the platform, hence every access locks on the list.
     */
    private static final List<String> LOG = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        // The port is chosen before the configuration is copied, because serverHome writes it into
        // the gRPC config.
        int port = freePort();
        schema = "pc_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        Path home = serverHome(schema, port);
        // Set before initialisation, as PersistableCacheRun likewise relies on server.home and
        // db.url; the url points at this run's schema.
        System.setProperty("server.home", home.toString());
        System.setProperty("db.url", "jdbc:postgresql://localhost:5432/ear?currentSchema=" + schema);
        // Persistence is initialised from the copied conf first, then the platform's data
        // dictionary is added, in the same order PersistableCacheRun uses.
        PersistenceInitializer.initialize(home.resolve("conf").toString());
        MetaDataUtil.addDataDictionaryConfiguration(DataDictionaryParser.getDataDictionary(home.resolve("conf/PC/data-dictionary.xml").toUri().toURL()));

        // Records the raw message of every log record; String.valueOf turns a null message into
        // "null" instead of failing.
        Logger.getLogger("").addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                synchronized (LOG) {
                    LOG.add(String.valueOf(record.getMessage()));
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        service = new PCService();
        // create(null) starts the enabled components, including the gRPC server on the chosen
        // port; the channel is opened afterwards, without TLS.
        service.create(null);
        channel = ManagedChannelBuilder.forAddress("localhost", port).usePlaintext().build();
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the system pick a free port; the socket closes at once, leaving the
        // number for the platform to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A copy of the shipped server.home with the gRPC server on the port, the RocksDB pools under it, and the schema made. */
    private static Path serverHome(String schema, int port) throws Exception {
        // Each call makes a new temporary directory, so the restart test's home doesn't touch this
        // one.
        Path home = Files.createTempDirectory("pc-home");
        Path shipped = Path.of("server");
        // Files.walk lists a directory before its contents, so each directory is created
        // (Files.copy makes an empty one) before its files are copied into it.
        try (Stream<Path> files = Files.walk(shipped)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // The first path is the shipped root itself, which relativizes to an empty path
                // and resolves to home, which already exists; REPLACE_EXISTING keeps that copy
                // from failing.
                Files.copy(file, home.resolve(shipped.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Path grpc = home.resolve("conf/PC/GRPC/grpc_config.json");
        JSONObject grpcConfig = new JSONObject(Files.readString(grpc));
        // Only the default server entry gets the free port; the rest of the config stays as
        // shipped.
        grpcConfig.getJSONObject("grpc_servers").getJSONObject("default").put("port", port);
        Files.writeString(grpc, grpcConfig.toString(2));
        Path rocks = home.resolve("conf/PC/RocksDB/rocksdb.json");
        // Turns each relative rocksdb/data/ path in the config into one under this copy, so runs
        // don't share RocksDB pools.
        Files.writeString(rocks, Files.readString(rocks).replace("\"rocksdb/data/", "\"" + home + "/rocksdb/data/"));
        // the platform's rows go to the schema of the run; the reachability task runs every second
        Files.writeString(home.resolve("conf/PC/pc_global.properties"),
            "database.config.db.name=" + schema + "\nnode.monitor.initial.delay=1\nnode.monitor.interval=1\n", StandardOpenOption.APPEND);
        // the core components alone: election, the product's multi-app node and the controller have tests of their own (examples)
        Files.writeString(home.resolve("conf/PC/pc_service.conf"), "Election.isEnabled=false\nMultiApp.isEnabled=false\nController.isEnabled=false\n",
            StandardOpenOption.APPEND);
        // The schema has to exist before persistence connects to it with currentSchema set.
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://localhost:5432/ear", "postgres", "postgres");
             Statement statement = connection.createStatement()) {
            statement.execute("CREATE SCHEMA " + schema);
        }
        return home;
    }

    @AfterAll
    static void closeChannelAndDropSchema() throws Exception {
        channel.shutdownNow();
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://localhost:5432/ear", "postgres", "postgres");
             Statement statement = connection.createStatement()) {
            // CASCADE drops the platform's tables along with the schema.
            statement.execute("DROP SCHEMA " + schema + " CASCADE");
            // IF EXISTS because the restart schema is only made when the last test runs.
            statement.execute("DROP SCHEMA IF EXISTS " + schema + "_restart CASCADE");
        }
    }

    @Test
    @Order(1)
    void pcRequestReachesItsProcessorAndAnswers() throws Exception {
        // The processor answers under the key echo with the Any it got under text, so the reply
        // holds the same packed string.
        GrpcRequestDispatcherService.addRequestProcessor("TEST_ECHO",
            request -> PCResponse.newBuilder().putRespBody("echo", request.getReqBodyOrThrow("text")).build());
        PCDefaultServiceGrpc.PCDefaultServiceBlockingStub stub = PCDefaultServiceGrpc.newBlockingStub(channel);

        // Request and response bodies hold protobuf Any values packed and unpacked through
        // GrpcUtil.
        PCResponse answer = stub.onMessage(PCRequest.newBuilder().setServiceName("TEST_ECHO").putReqBody("text", GrpcUtil.packAsAny("hello")).build());
        assertEquals("hello", GrpcUtil.unpackAny(answer.getRespBodyOrThrow("echo"), String.class));

        PCResponse unknown = stub.onMessage(PCRequest.newBuilder().setServiceName("NO_SUCH_SERVICE").build());
        // A service name with no processor still gets a normal response, whose status entry
        // unpacks to "false", rather than a gRPC error.
        assertEquals("false", GrpcUtil.unpackAny(unknown.getRespBodyOrThrow("status"), String.class));
    }

    @Test
    @Order(2)
    void healthPingAnswers() {
        // The ping response's status entry unpacks to Boolean true.
        assertTrue(GrpcUtil.unpackAny(GrpcHealthServiceGrpc.newBlockingStub(channel).ping(PingRequest.getDefaultInstance()).getRespBodyOrThrow("status"),
            Boolean.class));
    }

    @Test
    @Order(3)
    void broadcastFromAPeerReachesItsListener() throws Exception {
        // Node id 1 and an empty list of channel providers: this broadcaster has no peers and only
        // receives.
        Broadcaster<Long, String> broadcaster = BroadcasterFactory.INSTANCE().createGrpcDistributedBroadcaster(
            GrpcBroadcasterConfig.<Long, String>builder().broadcasterName("test_broadcaster").nodeIdGetter(() -> 1L).channelProviders(List::of)
                .messageClassType(String.class).idClassType(Long.class).build());
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // The listener joins sender id and message, so the test can check both in one string.
        broadcaster.subscribe("test_channel", (senderId, message) -> received.add(senderId + ":" + message));

        // The stub plays a peer: the call goes to this node's broadcast service with sender id 7
        // packed as a Long.
        PCBroadcastServiceGrpc.newBlockingStub(channel).broadcast(BroadcastMessage.newBuilder().setBroadcastName("test_broadcaster")
            .setChannelName("test_channel").setSenderId(GrpcUtil.packAsAny(7L)).setMessage(GrpcUtil.packAsAny("node 7 says hello")).build());
        // poll waits up to 10 seconds for delivery on the listener; on a timeout it returns null
        // and the assertion fails.
        assertEquals("7:node 7 says hello", received.poll(10, TimeUnit.SECONDS));
    }

    @Test
    @Order(4)
    void aDatabaseNodeIsCheckedAndTheScheduledTaskWritesItsReachability() throws Exception {
        // The node's connection details refer to a server row, so one is added first.
        Long serverId = PCServerAPI.getINSTANCE().getServerManager().add(ServerEntity.builder().serverName("test database server")
            .hostname("localhost").ip("127.0.0.1").enabled(true).build());
        // The database node points at the local PostgreSQL on 5432 with the database name ear.
        Long nodeId = PCRdbAPI.INSTANCE().getRdbNodeService().getNodeConfigManager().add(DBNode.builder().nodeName("test database")
            .serverTypeId(ServerType.DATABASE.getServerId()).isEnabled(true)
            .nodeConnDetails(NodeConnectionDetails.builder().serverId(serverId).port(5432).secureConnection(false)
                .nodeCredential(NodeCredential.builder().username("postgres").password("postgres").build()).build())
            .dbNodeDetails(DBNodeDetails.builder().dbType(1).dbRole(2).dbName("ear").build()).build());
        // ping is called on the node loaded back from the store, so it checks the stored
        // connection details.
        assertTrue(PCRdbAPI.INSTANCE().getRdbNodeService().getNodeConfigManager().getOrThrow(nodeId).ping());

        SelectQuery ofNode = QueryConstructor.get("PCNodeReachabilityStatus",
            new Criteria(Column.getColumn("PCNodeReachabilityStatus", "NODE_ID"), nodeId, QueryConstants.EQUAL), new String[]{"ID", "STATUS"});
        // With the monitor's 1-second delay and interval from serverHome, a status row should
        // appear well within 15 seconds; the loop checks every 200 ms.
        long deadline = System.currentTimeMillis() + 15000;
        while (DataAccess.get(ofNode).isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        // The first status row of this node must hold STATUS 1.
        assertEquals(1, DataAccess.get(ofNode).getFirstValue("PCNodeReachabilityStatus", "STATUS"));
    }

    @Test
    @Order(5)
    void aRedisNodeRegisteredGivesConnectionsAndMetrics() throws Exception {
        Long serverId = PCServerAPI.getINSTANCE().getServerManager().add(ServerEntity.builder().serverName("test redis server")
            .hostname("localhost").ip("127.0.0.1").enabled(true).build());
        // The Redis node connects to localhost on 6379 with an empty credential.
        Long nodeId = PCRedisAPI.INSTANCE().getRedisNodeService().getNodeConfigManager().add(RedisNode.builder().nodeName("test redis")
            .serverTypeId(ServerType.REDIS.getServerId()).isEnabled(true)
            .nodeConnDetails(NodeConnectionDetails.builder().serverId(serverId).port(6379).secureConnection(false)
                .nodeCredential(NodeCredential.builder().build()).build())
            .nodeDetails(RedisNodeDetails.builder().nodeType(RedisNodeDetails.NodeType.DEFAULT.getType()).build()).build());
        // The pool is mapped to the node before its connection pool is initialised.
        PCRedisAPI.INSTANCE().getRedisPoolManager().map("test_pool", nodeId);
        PCRedisAPI.INSTANCE().getRedisConnectionPoolManager().initialize("test_pool", 2, 2000, 0);
        // try-with-resources hands the connection back when the block ends.
        try (Jedis jedis = PCRedisAPI.INSTANCE().getRedisConnectionPoolManager().getJedisConnection("test_pool")) {
            assertEquals("PONG", jedis.ping());
        }

        RedisNode node = PCRedisAPI.INSTANCE().getRedisNodeService().getNodeConfigManager().getOrThrow(nodeId);
        // fetchMetrics returns an Optional; usedMemory comes as a string and is parsed as a
        // number.
        JSONObject metrics = RedisMetricsService.INSTANCE().fetchMetrics(node).orElseThrow();
        assertTrue(Long.parseLong(metrics.getString("usedMemory")) > 0);
    }

    @Test
    @Order(6)
    void upgradeServiceRunsTheNewBuildsUpgradeStrategy() throws Exception {
        // the new build's jar in lib holds the strategy PCDefaultUpgradeService loads by name
        String strategy = "com/zoho/onprem/fw/pc/core/components/multiapp/deployment/PCAppNodeUpgradeStrategy.class";
        // lib under this run's server.home, where the jar is looked for.
        Path lib = Files.createDirectories(Path.of(System.getProperty("server.home"), "lib"));
        // Copies the compiled strategy class from the test class path into the jar under the same
        // entry path, so it can be loaded by that name.
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(lib.resolve("opefw-private-cloud.jar")));
             InputStream in = PlatformStartTest.class.getClassLoader().getResourceAsStream(strategy)) {
            jar.putNextEntry(new JarEntry(strategy));
            in.transferTo(jar);
        }
        // Plain JDBC on the run's schema, both to seed rows and to read the result.
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://localhost:5432/ear?currentSchema=" + schema, "postgres", "postgres");
             Statement statement = connection.createStatement()) {
            // this node (node_id -1 of distribution.json) at version 6000
            statement.execute("INSERT INTO pcservertable (id, server_name, server_hostname) VALUES (901, 'UPGRADE', 'localhost')");
            // Node -1 at version 6000, with its app-server details row pointing at server 901.
            statement.execute("INSERT INTO pcnode (id, node_name, version) VALUES (-1, 'App-1', '6000')");
            statement.execute("INSERT INTO pcappservernodedetails (id, server_id, app_role, build_version) VALUES (-1, 901, 1, '6000')");
            try (PreparedStatement grpc = connection.prepareStatement("INSERT INTO pcbundledgrpc (node_id, grpc_port, access_token) VALUES (-1, 1, ?)")) {
                // The access token is stored encrypted with the platform's default util.
                grpc.setString(1, PCEnDecryptUtil.getDefaultInstance().encrypt("token"));
                grpc.execute();
            }

            // Sender 2 asks for version 6010; the value is packed as an Any like other request
            // bodies.
            UpgradeResponse answer = UpgradeServiceGrpc.newBlockingStub(channel)
                .onMessage(UpgradeRequest.newBuilder().setSenderId(2).putReqBody("version", GrpcUtil.packAsAny("6010")).build());
            assertTrue(answer.getStatus());
            try (ResultSet row = statement.executeQuery("SELECT n.version, d.build_version FROM pcnode n JOIN pcappservernodedetails d ON n.id = d.id")) {
                assertTrue(row.next());
                // Both version columns of node -1 must now read 6010; joining on id matches the
                // node to its details row.
                assertEquals("6010 6010", row.getString(1) + " " + row.getString(2));
            }
        }
    }

    @Test
    @Order(7)
    void shutdownStopsTheComponentsInReverseOrder() throws Exception {
        synchronized (LOG) {
            // Cleared just before destroy, so only shutdown messages are matched below.
            LOG.clear();
        }
        service.destroy();
        List<String> destroyed = new ArrayList<>();
        synchronized (LOG) {
            for (String message : LOG) {
                // Matches messages such as "[PC] ## Redis Service DESTROYED ##"; split on spaces,
                // index 2 is the component name, here Redis.
                if (message.matches("\\[PC\\] ## \\w+ Service DESTROYED ##")) {
                    destroyed.add(message.split(" ")[2]);
                }
            }
        }
        // The components stop in this order.
        assertEquals(List.of("DataSource", "Redis", "RDB", "Cache", "GRPC", "RocksDB"), destroyed);
        // After destroy the GRPC service no longer counts as enabled for this app.
        assertFalse(ServiceManager.getInstance().isServiceEnabledForCurrentApp("GRPC"));
    }

    @Test
    @Order(8)
    void persistableCacheValuesAreReadBackAfterARestart() throws Exception {
        // two runs of the platform, each a JVM of its own, on one server.home and schema: the first puts, the second reads
        Path home = serverHome(schema + "_restart", freePort());
        // Two separate JVMs on the same home and schema: the values read by the second were only
        // put by the first, so they must have been stored.
        runPlatform(home, "put");
        String read = runPlatform(home, "get");
        assertTrue(read.contains("persistable: kept\n") && read.contains("centralised: kept centrally\n"), read);
    }

    private static String runPlatform(Path home, String job) throws Exception {
        // The child runs on the same Java binary and class path, takes server.home and db.url as
        // system properties, works in the copied home and shares this process's standard error.
        Process run = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
            "-Dserver.home=" + home, "-Ddb.url=jdbc:postgresql://localhost:5432/ear?currentSchema=" + schema + "_restart",
            PersistableCacheRun.class.getName(), job).directory(home.toFile()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Standard output is read to the end before waitFor, so the child cannot block on a full
        // pipe.
        String out = new String(run.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(run.waitFor(120, TimeUnit.SECONDS));
        // A nonzero exit fails the test with the child's output as the message.
        assertEquals(0, run.exitValue(), out);
        return out;
    }
}
