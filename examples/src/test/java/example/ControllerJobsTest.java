/*
 * Tests the controller service on a copy of the repository's server tree in a schema of its own.
 * Setup copies the tree to a temporary directory, installs the app_ctl.sh from stubs/bin under
 * ColDB/bin, points the database at a random schema, shortens the node checks to one second and
 * gives both gRPC configs free ports. PlatformStart then runs in a child JVM for one second and
 * must exit 0 having logged the bundled controller's start; a second start in this JVM lets the
 * tests call ControllerAPI directly. The tests run in @Order, and the last one stops the service
 * the others use, so none may be reordered after it.
 */
package example;

import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.onprem.fw.controller.AbstractControllerService;
import com.zoho.onprem.fw.controller.BundleControllerUtils;
import com.zoho.onprem.fw.controller.ControllerAPI;
import com.zoho.onprem.fw.controller.namespace.config.ColDBNamespaceMapping;
import com.zoho.onprem.fw.controller.namespace.config.queue.ColDBDataCleanupTask;
import com.zoho.onprem.fw.controller.node.config.ColDBConnectionDetails;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.controller.node.config.ControllerNodeDetails;
import com.zoho.onprem.fw.controller.node.config.ControllerType;
import com.zoho.onprem.fw.pc.PCService;
import com.zoho.onprem.fw.pc.common.component.config.entity.NodeConnectionDetails;
import com.zoho.onprem.fw.pc.common.errorcode.PCRuntimeException;
import com.zoho.onprem.fw.pc.core.components.license.PCNodeGracePeriodTracker;
import com.zoho.onprem.fw.pc.core.components.general.config.entity.GrpcEntity;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.error.ControllerErrorCodes;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.util.factory.InstanceFactory;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The controller (PCService row "Controller") on the platform start, on a copy of 001_zoho/server in a schema of its
 * own with the stand-in of ColDB/bin/app_ctl.sh (stubs/bin). The first start (example.PlatformStart, a JVM of its own)
 * registers the app node (the primary, PARENT) and the controller's version rule and starts the bundled node on the
 * primary app node's server. The next start runs here, as PlatformStart does it, so the jobs can call the
 * controller's managers.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ControllerJobsTest {

    private static Path home;
    private static String schema;
    private static PCService service;

    @BeforeAll
    static void startTwice() throws Exception {
        home = Files.createTempDirectory("controller-home");
        copy(Paths.get("..", "001_zoho", "server"), home);
        // The controller runs ColDB/bin/app_ctl.sh under server.home; the copied script's port and
        // its server_started.lock file are what the tests observe.
        Files.createDirectories(home.resolve("ColDB/bin"));
        Files.copy(Paths.get("..", "stubs", "bin", "app_ctl.sh"), home.resolve("ColDB/bin/app_ctl.sh"));
        schema = "pc_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        // The schema name, such as pc_3f2a9c01b7de, passes PlatformStart's check for a plain
        // lower-case name, so the child JVM's start creates the schema itself.
        String url = "jdbc:postgresql://localhost:5432/ear?currentSchema=" + schema;
        Files.writeString(home.resolve("conf/database_params.conf"), "url=" + url + "\nusername=postgres\npassword=postgres\n");
        // the node checks run every second
        Files.writeString(home.resolve("conf/PC/pc_global.properties"), "\ndatabase.config.db.name=" + schema
            + "\nnode.monitor.initial.delay=1\nnode.monitor.interval=1\n", StandardOpenOption.APPEND);
        // Each config gets a port that is free when asked for; the probe socket is closed again
        // before the platform binds it.
        setPort(home.resolve("conf/PC/GRPC/grpc_config.json"));
        setPort(home.resolve("ColDB/conf/PC/GRPC/grpc_config.json"));
        Path rocks = home.resolve("conf/PC/RocksDB/rocksdb.json");
        // Relative data paths become absolute, e.g. "rocksdb/data/x" turns into
        // "<home>/rocksdb/data/x", so the child JVM (run in home) and this JVM (run elsewhere)
        // open the same files.
        Files.writeString(rocks, Files.readString(rocks).replace("\"rocksdb/data/", "\"" + home + "/rocksdb/data/"));

        // The argument 1 makes PlatformStart sleep one second, run its shutdown and exit 0; it
        // exits 1 if the start fails. The child gets this JVM's classpath.
        Process first = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Dserver.home=" + home,
            "-cp", System.getProperty("java.class.path"), "example.PlatformStart", "1").directory(home.toFile()).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the child never blocks on a full pipe;
        // readAllBytes returns only once the child closes its output.
        String output = new String(first.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(first.waitFor(120, TimeUnit.SECONDS));
        // The child's whole output is the failure message, so a failed start shows its stack trace
        // here.
        assertEquals(0, first.exitValue(), output);
        assertTrue(output.contains("Bundled Controller started successfully"), output);

        // Repeats PlatformStart.start without its schema creation, credentials row, task
        // scheduling and shutdown hook; the first start already made the schema and tables.
        System.setProperty("server.home", home.toString());
        PersistenceInitializer.initialize(home.resolve("conf").toString());
        MetaDataUtil.addDataDictionaryConfiguration(DataDictionaryParser.getDataDictionary(home.resolve("conf/PC/data-dictionary.xml").toUri().toURL()));
        service = new PCService();
        service.create(null);
        service.start();
        Messenger.publish("startupNotification", "PC_SERVICE");
    }

    @AfterAll
    static void stopStandInAndDropSchema() throws Exception {
        // a run that failed before the shutdown leaves no listener behind
        new ProcessBuilder("sh", "app_ctl.sh", "shutdown").directory(home.resolve("ColDB/bin").toFile()).start().waitFor(30, TimeUnit.SECONDS);
        // Connects without the schema so the DROP can remove it; CASCADE takes every table in it
        // along.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/ear", "postgres", "postgres");
             Statement st = c.createStatement()) {
            st.execute("DROP SCHEMA IF EXISTS " + schema + " CASCADE");
        }
    }

    @Test
    @Order(1)
    void bundledControllerIsStartedThroughAppCtl() throws Exception {
        // The node built in bundledNode exists only in memory; its ping reaches whatever listens
        // on the bundled controller's gRPC port.
        assertTrue(bundledNode().ping(), "the stand-in answers on the bundled controller's port");
        assertTrue(Files.readString(home.resolve("conf/PC/Controller/controller.properties")).contains("is.controller.initial.setup.succeeded=true"));
        assertTrue(Files.readString(home.resolve("ColDB/conf/database_params.conf")).contains("currentSchema=reports,ext"));
        // The lock file is present while the script's server runs; the shutdown test checks it is
        // gone afterwards.
        assertTrue(Files.exists(home.resolve("ColDB/bin/server_started.lock")));
    }

    @Test
    @Order(2)
    void loadBalancerPicksAReachableNodeOfTheNamespace() throws Exception {
        // Both nodes point at this JVM's own gRPC port, so their pings are answered by the
        // platform started in setup.
        long primary = addControllerNode(ControllerType.PRIMARY_NODE);
        long secondary = addControllerNode(ControllerType.SECONDARY_NODE);
        // The upper bound Long.MAX_VALUE - 1 is exclusive, so the largest namespace is MAX - 2 and
        // namespace + 1 below stays at most MAX - 1 without overflow.
        long namespace = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE - 1);
        ControllerAPI.INSTANCE().getColDBNamespaceManager().assignNamespaceToNodes(Set.of(primary, secondary), namespace, mappings -> { });
        // The balancer picks only reachable nodes, so the test waits for both pings before asking.
        awaitReachable(primary, secondary);
        // the primary controller is picked only when it is the last node of the namespace
        assertEquals(secondary, ControllerAPI.INSTANCE().getColDBLoadBalancer().getControllerNode(namespace).getId());
        // Asking again gives the same node, so the choice does not rotate between the two.
        assertEquals(secondary, ControllerAPI.INSTANCE().getColDBLoadBalancer().getControllerNode(namespace).getId());
        // The next namespace has no nodes, so the balancer throws with
        // NO_REACHABLE_NODES_AVAILABLE.
        PCRuntimeException none = assertThrows(PCRuntimeException.class, () -> ControllerAPI.INSTANCE().getColDBLoadBalancer().getControllerNode(namespace + 1));
        assertEquals(ControllerErrorCodes.NO_REACHABLE_NODES_AVAILABLE.getErrorCode(), none.getErrorCode());
    }

    @Test
    @Order(3)
    void namespaceMappingIsCreatedReadAndDeletedThroughItsQueue() throws Exception {
        long node = addControllerNode(ControllerType.SECONDARY_NODE);
        // No neighbour id is used in this test, so the full range up to Long.MAX_VALUE - 1 is
        // allowed.
        long namespace = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
        List<ColDBNamespaceMapping> added = new ArrayList<>();
        // The assertions just after rely on the callback having run by the time
        // assignNamespaceToNode returns; the list holds the mapping it was given.
        ControllerAPI.INSTANCE().getColDBNamespaceManager().assignNamespaceToNode(node, namespace, mapping -> added.add(mapping.get()));
        assertEquals(namespace, added.get(0).getNamespaceId());
        assertEquals(List.of(node), new ArrayList<>(ControllerAPI.INSTANCE().getColDBNamespaceManager().getAssociatedNodeIDsByNamespaceId(namespace)));

        // Queueing removes the mapping at once but leaves a deletion entry per node, which the
        // next two assertions check.
        ControllerAPI.INSTANCE().getColDBNamespaceManager().queueNamespaceForDeletion(namespace, () -> { });
        assertTrue(ControllerAPI.INSTANCE().getColDBNamespaceManager().getAssociatedNodeIDsByNamespaceId(namespace).isEmpty());
        assertTrue(ControllerAPI.INSTANCE().getNamespaceDeletionQueueManager().retrieveNamespaceDeletionEntry(node, namespace).isPresent());

        // the cleanup task the controller service schedules (its class named in conf/PC/Controller) drains the queue
        ColDBDataCleanupTask cleanup = InstanceFactory.createWithDefaultConstructor(AbstractControllerService.getConfig().getString("namespace.cleanup.task.class.name"));
        // Run once directly with a dummy context instead of waiting for its schedule, so the queue
        // is drained before the next assertion.
        cleanup.executeTask(PCUtil.createDummyTaskContext());
        assertTrue(ControllerAPI.INSTANCE().getNamespaceDeletionQueueManager().retrieveNamespaceDeletionEntry(node, namespace).isEmpty());
    }

    @Test
    @Order(4)
    void shutdownStopsTheBundledControllerThroughAppCtl() throws Exception {
        // Read before the stop, while the service's config is still loaded.
        int port = BundleControllerUtils.createDefaultGrpcEntity().getGrpcPort();
        service.stop();
        service.destroy();
        // A ConnectException means nothing listens on the bundled port any more.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close(), "the stand-in was stopped");
        // The script's shutdown removes the lock that its start created.
        assertFalse(Files.exists(home.resolve("ColDB/bin/server_started.lock")));
    }

    /**
     * Carries only what a ping needs: the primary app node's server, the default gRPC entity and
     * isBundled; id -1 marks a node that is not stored.
     */
    private static ControllerNode bundledNode() throws Exception {
        long serverId = PCAppDistribution.INSTANCE().getPrimaryAppNode().getServerEntity().getId();
        return ControllerNode.builder().id(-1L).nodeConnDetails(NodeConnectionDetails.builder().serverId(serverId).build())
            .grpcEntity(BundleControllerUtils.createDefaultGrpcEntity()).controllerNodeDetails(ControllerNodeDetails.builder().isBundled(true).build()).build();
    }

    /** A controller node on this machine whose gRPC port is the platform's own, where the controller answers its ping. */
    private static long addControllerNode(ControllerType type) throws Exception {
        // The primary app node's server is this machine, so the new node's address resolves
        // locally.
        long serverId = PCAppDistribution.INSTANCE().getPrimaryAppNode().getServerEntity().getId();
        ControllerNode node = ControllerNode.builder().nodeName("controller-" + type).serverTypeId(AbstractControllerService.SERVER_TYPE.getServerId())
            .isEnabled(true).activeStatusCode(1).nodeStatus(1).version("1.0")
            .nodeConnDetails(NodeConnectionDetails.builder().serverId(serverId).port(8444).secureConnection(true).build())
            .grpcEntity(GrpcEntity.builder().grpcPort(PCAppDistribution.INSTANCE().getGRPCPort()).build())
            .gracePeriodTracker(PCNodeGracePeriodTracker.builder().gracePeriodStartDate(0L).gracePeriodExpiryDate(0L).build())
            .controllerNodeDetails(ControllerNodeDetails.builder().isBundled(false).controllerType(type.getType())
                .colDBConnectionDetails(ColDBConnectionDetails.builder().serverId(serverId).port(5432).username("postgres").build()).build()).build();
        // Stores the node and returns its new id, which the tests pass to the namespace and
        // balancer calls.
        return ControllerAPI.INSTANCE().getNodeService().getNodeConfigManager().add(node);
    }

    /**
     * One 20-second deadline covers all ids together: if the first node takes 15 s, the second has
     * 5 s left. Each check is repeated every 200 ms.
     */
    private static void awaitReachable(long... ids) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        for (long id : ids) {
            ControllerNode node = ControllerAPI.INSTANCE().getNodeService().getNodeConfigManager().getOrThrow(id);
            while (!node.isReachable() && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
            }
            assertTrue(node.isReachable(), "controller node " + id + " answers its ping");
        }
    }

    /**
     * Asks the system for a free port with ServerSocket(0), closes the socket, then writes the
     * port into grpc_servers.default, indented by two.
     */
    private static void setPort(Path grpcConfig) throws Exception {
        JSONObject json = new JSONObject(Files.readString(grpcConfig));
        try (ServerSocket socket = new ServerSocket(0)) {
            json.getJSONObject("grpc_servers").getJSONObject("default").put("port", socket.getLocalPort());
        }
        Files.writeString(grpcConfig, json.toString(2));
    }

    /**
     * Files.walk lists each directory before its contents, so directories exist before their files
     * are copied; the root itself maps to the target and createDirectories accepts it existing.
     */
    private static void copy(Path from, Path to) throws Exception {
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
