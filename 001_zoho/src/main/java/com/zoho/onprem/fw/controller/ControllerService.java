/*
 * Lifecycle of ColDB controller nodes, implemented through AbstractControllerService hooks.
 * Initialization starts controllers on the primary and registers the instance controller. Outside
 * a cold start it also registers the gRPC request processor, three scheduled namespace tasks and
 * the reachability notifier. The initial setup starts a bundled controller whose port comes from
 * ColDB/conf/server.xml and whose gRPC port comes from BundleControllerUtils. Every startup first
 * copies the configured Connector attributes from the server's server.xml into ColDB's. The
 * bundledControllerNode field is shared state: set once when the bundled node starts and stopped
 * in destroy.
 */
package com.zoho.onprem.fw.controller;

import com.adventnet.taskengine.TaskContext;
import com.zoho.onprem.fw.controller.namespace.config.ColDBDataCopierTask;
import com.zoho.onprem.fw.controller.namespace.config.ColDBNamespaceAssignerTask;
import com.zoho.onprem.fw.controller.namespace.config.queue.ColDBDataCleanupTask;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.controller.node.config.ControllerNodeDetails;
import com.zoho.onprem.fw.pc.common.component.config.entity.NodeConnectionDetails;
import com.zoho.onprem.fw.pc.common.component.task.monitor.HealthChecker;
import com.zoho.onprem.fw.pc.common.inmemory.task.InMemoryTaskExecutor;
import com.zoho.onprem.fw.pc.core.components.general.tasks.NodeControllerTask;
import com.zoho.onprem.fw.pc.core.components.general.version.ServerCompatibilityRule;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.components.multiapp.clientserver.PCRequestDispatcher;
import com.zoho.onprem.fw.pc.core.service.ServiceManager;
import com.zoho.onprem.fw.pc.error.ControllerErrorCodes;
import com.zoho.onprem.fw.pc.util.DistExecutor;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;
import com.zoho.onprem.fw.util.factory.InstanceFactory;
import com.zoho.toolkit.conf.Config;
import com.zoho.toolkit.conf.ConfigFactory;
import com.zoho.toolkit.conf.ConfigFormat;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class provides initialization for controller nodes
 */
public class ControllerService extends AbstractControllerService {

    private static final Logger LOGGER = Logger.getLogger(ControllerService.class.getName());

    /**
     * Stays null until startBundledController builds a node. Both runInitialSetup and
     * startControllers can reach that method, and its null check stops a second node from being
     * built. stopControllers stops this node only when it is set.
     */
    private ControllerNode bundledControllerNode;

    @Override
    protected void initializeInternal(Config config) throws Exception {
        super.initializeInternal(config);
        startControllers();
        NodeControllerTask.getExecutableManager().addExecutable(ColDBInstanceController.INSTANCE());
        // During a cold start, only controller startup and the instance controller registration
        // happen. Request processing, the namespace task pool and reachability notifications are
        // skipped.
        if (!PCUtil.isColdStart()) {
            PCRequestDispatcher.INSTANCE().addRequestProcessor("ZROP_CONTROLLER_SERVICE", GrpcRequestProcessor.INSTANCE());
            // Pool creation and task scheduling go through executeIfPrimary, the same gate
            // startControllers uses.
            DistExecutor.executeIfPrimary(() -> {
                // One dummy task context is created here and passed to all three tasks on every
                // run.
                TaskContext taskContext = PCUtil.createDummyTaskContext();
                String poolName = "CONTROLLER_NAMESPACE_TASK_POOL";
                // All three tasks share this pool. Its size defaults to 2 when
                // namespace.tasks.pool.size is unset.
                int poolSize = getConfig().getInt("namespace.tasks.pool.size", 2);
                InMemoryTaskExecutor.getExecutor().createSchedulerPool(poolName, poolSize);

                // The task class is named in configuration and built through its default
                // constructor. The class-name keys get no fallback, unlike the timing keys.
                String className = getConfig().getString("namespace.assigner.task.class.name");
                int initialDelay = getConfig().getInt("namespace.assigner.task.initial.delay", 5);
                // Timings are in minutes, as passed to scheduleAtFixedRate below. With the
                // defaults, the first run comes 5 minutes after scheduling and then one every 5
                // minutes.
                int period = getConfig().getInt("namespace.assigner.task.interval", 5);
                ColDBNamespaceAssignerTask assignerTask = InstanceFactory.createWithDefaultConstructor(className);
                InMemoryTaskExecutor.getExecutor().scheduleAtFixedRate(poolName, () -> assignerTask.executeTask(taskContext), initialDelay, period, TimeUnit.MINUTES);

                // The locals are reused for the next task. This works because each lambda captures
                // only its own task object and taskContext, which are never reassigned.
                className = getConfig().getString("namespace.data.copier.task.class.name");
                initialDelay = getConfig().getInt("namespace.data.copier.task.initial.delay", 5);
                period = getConfig().getInt("namespace.data.copier.task.interval", 5);
                ColDBDataCopierTask dataCopierTask = InstanceFactory.createWithDefaultConstructor(className);
                InMemoryTaskExecutor.getExecutor().scheduleAtFixedRate(poolName, () -> dataCopierTask.executeTask(taskContext), initialDelay, period, TimeUnit.MINUTES);

                className = getConfig().getString("namespace.cleanup.task.class.name");
                initialDelay = getConfig().getInt("namespace.cleanup.task.initial.delay", 5);
                period = getConfig().getInt("namespace.cleanup.task.interval", 5);
                ColDBDataCleanupTask dataCleanupTask = InstanceFactory.createWithDefaultConstructor(className);
                InMemoryTaskExecutor.getExecutor().scheduleAtFixedRate(poolName, () -> dataCleanupTask.executeTask(taskContext), initialDelay, period, TimeUnit.MINUTES);
            });
            // This call sits outside the primary-only block, so every node that is not cold
            // starting registers the notifier.
            ControllerAPI.INSTANCE().getNodeService().getNodeReachabilityChecker().addNotifier(ControllerReachabilityNotifier.INSTANCE());
        }
    }

    @Override
    protected void runInitialSetup(Config config) throws Exception {
        // startBundledController's null check means a node already started by startControllers in
        // this process is not started again.
        startBundledController();
    }

    @Override
    protected void everyStartup(Config config) throws Exception {
        // The connector sync runs before the base everyStartup, so the base startup work already
        // sees ColDB's updated server.xml.
        syncConnectorAttributesFromAnalyticsConfig(config);
        super.everyStartup(config);
    }

    /**
     * Copies the attributes named in server.connector.attributes from the server's first Connector
     * onto ColDB's first Connector. For example, "port,keystoreFile" copies those two. Empty names
     * are skipped, and so are attributes that are empty on the source, so the target keeps its own
     * value. keystoreFile is rewritten relative to the ColDB home. The whole ColDB document is
     * then written back over ColDB/conf/server.xml.
     */
    private void syncConnectorAttributesFromAnalyticsConfig(Config config) throws Exception {
        Path controllerConfPath = getControllerHomePath().resolve("conf");
        Path controllerServerConfig = controllerConfPath.resolve("server.xml");
        Path analyticsServerConfig = PCUtil.getConfPath().resolve("server.xml");
        // ColDB's conf/server.keystore is removed on every startup, whether or not keystoreFile is
        // among the synced attributes.
        Files.deleteIfExists(controllerConfPath.resolve("server.keystore"));
        LOGGER.log(Level.INFO, "[PC] Syncing Connector attributes from {0} to {1}", new Object[]{analyticsServerConfig, controllerServerConfig});
        Document controllerDoc = createDocument(controllerServerConfig);
        Document analyticsDoc = createDocument(analyticsServerConfig);

        Element controllerConnector = getConnectorElement(controllerDoc);
        Element analyticsConnector = getConnectorElement(analyticsDoc);

        // With the default empty string, split yields a single empty element. The isEmpty check
        // skips it, so nothing is copied.
        String[] attributes = config.getString("server.connector.attributes", "").split(",");
        for(String attr : attributes) {
            if(!attr.isEmpty()) {
                // DOM getAttribute returns an empty string for an absent attribute. That is why an
                // empty value is treated as not set.
                String value = analyticsConnector.getAttribute(attr);
                if(!value.isEmpty()) {
                    if("keystoreFile".equals(attr)) {
                        value = getRelativeKeystorePath(value);
                    }
                    controllerConnector.setAttribute(attr, value);
                }
            }
        }

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(controllerDoc), new StreamResult(controllerServerConfig.toFile()));
        LOGGER.log(Level.INFO, "[PC] Connector attributes synced successfully");
    }

    /**
     * A relative keystore path is resolved against the server home; an absolute path is used as
     * is. The result is then expressed relative to the ColDB home. For example, home /srv/app and
     * keystoreFile conf/server.keystore give /srv/app/conf/server.keystore, which relative to
     * /srv/app/ColDB is ../conf/server.keystore.
     */
    private String getRelativeKeystorePath(String keystoreFile) {
        Path keystoreFilePath = Paths.get(keystoreFile);
        if(!keystoreFilePath.isAbsolute()) {
            keystoreFilePath = PCUtil.getServerHome().resolve(keystoreFilePath).toAbsolutePath();
        }
        Path controllerHomePath = getControllerHomePath().toAbsolutePath();
        return controllerHomePath.relativize(keystoreFilePath).toString();
    }

    private Document createDocument(Path filePath) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(filePath.toFile());
        doc.getDocumentElement().normalize();
        return doc;
    }

    private Element getConnectorElement(Document doc) {
        // Only the first Connector element in document order is used.
        Node nNode = doc.getElementsByTagName("Connector").item(0);
        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
           return (Element) nNode;
        }
        throw new RuntimeException("Connector tag has not been configured in ColDB/conf/server.xml");
    }

    private void startBundledController() throws Exception {
        // The null check makes repeated calls start at most one bundled node per process.
        if(Objects.isNull(bundledControllerNode)) {
            bundledControllerNode = createBundledNode();
            LOGGER.log(Level.INFO, "[PC] Starting Bundled Controller...");
            bundledControllerNode.start();
            LOGGER.log(Level.INFO, "[PC] Bundled Controller started successfully");
        }
    }

    private ControllerNode createBundledNode() throws Exception {
        // The bundled node takes the server id of the primary app node's server entity.
        long serverId = PCAppDistribution.INSTANCE().getPrimaryAppNode().getServerEntity().getId();
        NodeConnectionDetails connectionDetails = NodeConnectionDetails.builder()
                .secureConnection(Boolean.TRUE)
                .port(getControllerPort())
                .serverId(serverId)
                .build();
        // Id -1 is the same value getNodeId returns. The node is flagged as bundled and uses a
        // secure connection.
        return ControllerNode.builder()
                .id(-1L)
                .nodeConnDetails(connectionDetails)
                .grpcEntity(BundleControllerUtils.createDefaultGrpcEntity())
                .controllerNodeDetails(ControllerNodeDetails.builder().isBundled(Boolean.TRUE).build())
                .build();
    }

    /**
     * Reads the same ColDB/conf/server.xml as getControllerHomePath()/conf, taking the port
     * attribute of the first Connector. If that attribute is absent, getAttribute yields an empty
     * string and parseInt throws NumberFormatException.
     */
    private static int getControllerPort() throws Exception {
        File serverConfigFile = PCUtil.getServerHome()
                                        .resolve("ColDB").resolve("conf")
                                        .resolve("server.xml").toFile();
        Document doc = DocumentBuilderFactory.newInstance()
                .newDocumentBuilder().parse(serverConfigFile);
        doc.getDocumentElement().normalize();
        Node nNode = doc.getElementsByTagName("Connector").item(0);
        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
            Element eElement = (Element) nNode;
            return Integer.parseInt(eElement.getAttribute("port"));
        }
        throw new RuntimeException("Connector tag has not been configured in ColDB/conf/server.xml");
    }

    @Nonnull
    @Override
    protected Path getControllerHomePath() {
        return PCUtil.getServerHome().resolve("ColDB");
    }

    private void startControllers() throws Exception {
        DistExecutor.executeIfPrimary(() -> {
            // Only stored nodes flagged as bundled are kept, so each node in the loop below has
            // isBundled true.
            Collection<ControllerNode> controllerNodes = ControllerAPI.INSTANCE().getNodeService().getNodeConfigManager().getAll()
                                                                        .stream()
                                                                        .filter(controllerNode -> controllerNode.getControllerNodeDetails().isBundled())
                                                                        .collect(Collectors.toList());
            // If no bundled node is stored, one is built from ColDB's local files and started
            // instead.
            if(controllerNodes.isEmpty()) {
                startBundledController();
            } else {
                // Each node is started and then pinged. The first failed ping throws a runtime
                // error, which ends the loop, so later nodes are not started.
                for(ControllerNode controllerNode: controllerNodes) {
                    LOGGER.log(Level.INFO, "[PC] Trying to Start controller, controller node id -> {0}", controllerNode.getId());
                    controllerNode.start();
                    LOGGER.log(Level.INFO, "[PC] Trying to ping the Controller Node, node id -> {0}", controllerNode.getId());
                    boolean isActive = controllerNode.ping();
                    if(!isActive) {
                        LOGGER.log(Level.SEVERE, "[PC] Unable to ping the Controller node of id -> {0}", controllerNode.getId());
                        if(controllerNode.getControllerNodeDetails().isBundled()) {
                            throw ControllerErrorCodes.UNABLE_TO_START_BUNDLED_CONTROLLER.getRuntimeError("Unable to start bundled controller");
                        } else {
                            if(controllerNode.isPrimaryNode()) {
                                throw ControllerErrorCodes.UNABLE_TO_START_THE_PRIMARY_CONTROLLER.getRuntimeError("Unable to start primary controller.");
                            }
                        }
                    }
                }
            }
        });
    }

    @Nonnull
    @Override
    protected Set<HealthChecker<ControllerNode>> getReachabilityCheckers() {
        return Collections.singleton(ControllerAPI.INSTANCE().getNodeService().getNodeReachabilityChecker());
    }

    @Nonnull
    @Override
    protected Set<HealthChecker<ControllerNode>> getStatusCheckers() {
        return Collections.singleton(ControllerAPI.INSTANCE().getNodeService().getNodeStatusChecker());
    }

    @Override
    public void destroy() throws Exception {
        // Controllers are stopped before the base service is torn down.
        stopControllers();
        super.destroy();
    }

    private void stopControllers() throws Exception {
        DistExecutor.executeIfPrimary(() -> {
            // The in-process bundled node is stopped first if it was created. Then every stored
            // node, bundled or not, is stopped and pinged. A node that still answers is only
            // logged at SEVERE, so shutdown carries on through the rest.
            NullSafeExecutor.acceptIfPresent(bundledControllerNode, ControllerNode::stop);
            ControllerAPI.INSTANCE().getNodeService().getNodeConfigManager().getAll().forEach(controllerNode -> {
                controllerNode.stop();
                boolean isActive = controllerNode.ping();
                if(isActive) {
                    if(controllerNode.getControllerNodeDetails().isBundled()) {
                        LOGGER.log(Level.SEVERE, "Unable to stop bundled controller");
                    } else {
                        if(controllerNode.isPrimaryNode()) {
                            LOGGER.log(Level.SEVERE, "Unable to stop primary controller");
                        } else {
                            LOGGER.log(Level.SEVERE, "Unable to stop secondary controller");
                        }
                    }
                }
            });
        });
    }

    public static boolean isEnabled() {
        // Answers whether the Controller service is enabled for the current app. The call is
        // wrapped so that callers handle no checked exception.
        return CodeBlockExecutor.getWithUncheckedException(() -> ServiceManager.getInstance().isServiceEnabledForCurrentApp("Controller"));
    }

    @Nonnull
    @Override
    protected Optional<JSONObject> getModifiedNodeDetails() {
        // No modified node details are ever reported.
        return Optional.empty();
    }

    @Override
    protected Optional<ServerCompatibilityRule> getServerVersionCompatibilityRule() {
        // The required version comes from the VERSION key in ColDB/conf/build_info.properties. The
        // file is read again on every call.
        Config buildInfo = ConfigFactory.parseFile(getControllerHomePath().resolve("conf").resolve("build_info.properties"), ConfigFormat.PROPERTIES);
        String buildVersion = buildInfo.getString("VERSION");
        ServerCompatibilityRule rule = ServerCompatibilityRule.builder()
                .serverTypeCode(SERVER_TYPE.getServerId())
                .requiredVersion(buildVersion)
                .build();
        return Optional.of(rule);
    }

    @Nonnull
    @Override
    protected Long getNodeId() {
        // Matches the id -1 given to the bundled node in createBundledNode.
        return -1L;
    }

    public ControllerNode getBundledControllerNode() {
        return bundledControllerNode;
    }

}
