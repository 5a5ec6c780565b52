/*
 * Configures the application-node service that the AutoNodeUpdatableService base drives. It
 * supplies the node service, registration routes, leader-election settings, metrics collectors and
 * cleaners, reachability checkers, connection retrievers and a version rule, several of them
 * chosen by the server type read from the PCAppDistribution singleton. On a cold start, the
 * startup hooks turn on the gRPC interceptor setting and the global interceptor; on other starts
 * they subscribe file sync to the startup notification. They also check that an app server's node
 * record still exists and register request processors and listeners. On the primary they copy the
 * default data source's port, credentials and URL parameters into the primary DB node record.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp;

import com.adventnet.mfw.message.Messenger;
import com.zoho.onprem.fw.cp.rdb.DBParams;
import com.zoho.onprem.fw.entity.converter.ConverterFactory;
import com.zoho.onprem.fw.pc.PCDistributionConstants;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.common.component.config.entity.NodeConnectionDetails;
import com.zoho.onprem.fw.pc.common.component.config.entity.NodeCredential;
import com.zoho.onprem.fw.pc.common.component.controller.DefaultNodeControlReqProcessor;
import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricsCleaner;
import com.zoho.onprem.fw.pc.common.component.task.monitor.HealthChecker;
import com.zoho.onprem.fw.pc.common.component.task.monitor.NodeStatus;
import com.zoho.onprem.fw.pc.common.filesync.FileSyncScheduler;
import com.zoho.onprem.fw.pc.common.filesync.ParserFactory;
import com.zoho.onprem.fw.pc.common.filesync.pclocaldfs.FileManifestCleanupService;
import com.zoho.onprem.fw.pc.common.filesync.pclocaldfs.NonCriticalFileReplicator;
import com.zoho.onprem.fw.pc.core.components.general.PCExitCode;
import com.zoho.onprem.fw.pc.core.components.general.config.PCNodeService;
import com.zoho.onprem.fw.pc.core.components.general.service.AutoNodeUpdatableService;
import com.zoho.onprem.fw.pc.core.components.general.version.ServerCompatibilityRule;
import com.zoho.onprem.fw.pc.core.components.grpc.PCGrpcAPI;
import com.zoho.onprem.fw.pc.core.components.license.LicenseManager;
import com.zoho.onprem.fw.pc.core.components.multiapp.cache.LECacheResetListener;
import com.zoho.onprem.fw.pc.core.components.multiapp.clientserver.DBConnectionCheckProcessor;
import com.zoho.onprem.fw.pc.core.components.multiapp.clientserver.DBConnectionRetrieveProcessor;
import com.zoho.onprem.fw.pc.core.components.multiapp.clientserver.PCRequestDispatcher;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeNonCacheableService;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeService;
import com.zoho.onprem.fw.pc.core.components.multiapp.deployment.PCAppNodeAutoRegister;
import com.zoho.onprem.fw.pc.core.components.multiapp.deployment.PCAppNodeDefaultRegister;
import com.zoho.onprem.fw.pc.core.components.multiapp.errorcode.AppErrorCodes;
import com.zoho.onprem.fw.pc.core.components.multiapp.grpc.interceptor.MultiAppServerInterceptor;
import com.zoho.onprem.fw.pc.core.components.multiapp.leaderelection.impl.DefaultAppLeaderConfigSupplier;
import com.zoho.onprem.fw.pc.core.components.multiapp.leaderelection.interfaces.LeaderChangeListenerRegistry;
import com.zoho.onprem.fw.pc.core.components.multiapp.metrics.AppSelfMetricsCollector;
import com.zoho.onprem.fw.pc.core.components.multiapp.metrics.PCAppMetric;
import com.zoho.onprem.fw.pc.core.components.multiapp.utils.CommonUtils;
import com.zoho.onprem.fw.pc.core.components.rdb.DBUtil;
import com.zoho.onprem.fw.pc.core.components.rdb.PCRdbAPI;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBNode;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DbUrlParam;
import com.zoho.onprem.fw.pc.core.components.server.PCServerAPI;
import com.zoho.onprem.fw.pc.core.leaderservice.LeaderConfig;
import com.zoho.onprem.fw.pc.core.leaderservice.LeaderConfigSupplier;
import com.zoho.onprem.fw.pc.core.leaderservice.LeaderStatus;
import com.zoho.onprem.fw.pc.core.leaderservice.config.leader.LeaderRecordService;
import com.zoho.onprem.fw.pc.deployment.RegisterNode;
import com.zoho.onprem.fw.pc.deployment.handler.RegisterHandler;
import com.zoho.onprem.fw.pc.util.DistExecutor;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.util.ConfFileUpdater;
import com.zoho.onprem.fw.util.ThreadUtils;
import com.zoho.onprem.fw.util.WrapperUtils;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.toolkit.conf.Config;

import io.grpc.ServerInterceptor;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.json.JSONObject;

public class MultiAppService extends AutoNodeUpdatableService<PCAppNode, PCAppMetric> {

    private static final Logger LOGGER = Logger.getLogger(MultiAppService.class.getName());
    /**
     * Resolved once, when the class loads, from the server.home system property; Paths.get throws
     * NullPointerException if the property is unset, so it must be set before this class is first
     * used.
     */
    public static final Path SERVER_HOME = Paths.get(System.getProperty("server.home"));
    @Nonnull
    @Override
    protected Optional<RegisterNode> registerDefaultNode() {
        // The first app node of an installation registers itself on the server DEFAULT (nothing is added once any
        // app node exists), with this build's version, which every later start must match.
        return Optional.of(new PCAppNodeDefaultRegister() {
            @Override
            protected RegisterHandler<Long, PCAppNode> getRegisterHandler() {
                return new RegisterHandler<>() {
                    @Override
                    public void beforeRegister(PCAppNode node) {
                        // Stamped before registration so the stored record carries the version
                        // that getServerVersionCompatibilityRule later reads as the required
                        // version.
                        node.setVersion(getBuildVersion());
                    }

                    @Override
                    public void afterRegister(Long serverId) {
                    }
                };
            }
        });
    }

    @Nonnull
    @Override
    protected Optional<RegisterNode> registerNode() {
        // A node deployed for auto registration registers the node its deployment serialized, then restarts.
        return PCAppDistribution.INSTANCE().isAutoRegister() ? Optional.of(new PCAppNodeAutoRegister() {
        }) : Optional.empty();
    }

    @Override
    @NonNull
    protected PCNodeService<PCAppNode> getNodeService() {
        return PCAppNodeService.INSTANCE();
    }

    @Override
    protected Optional<LeaderConfig> getLeaderConfig() {
        // Leader-election settings exist only when the supplier property is present; otherwise the
        // empty result leaves the node without a leader config. DefaultAppLeaderConfigSupplier is
        // the default handed to getInstance.
        if (PCUtil.getConfig().containsKey("pc.app.node.leader.config.supplier")) {
            LeaderConfigSupplier leaderConfigSupplier = PCUtil.getConfig().getInstance("pc.app.node.leader.config.supplier",new DefaultAppLeaderConfigSupplier());
            return Optional.of(LeaderConfig.builder()
                    .nodeIdentityProvider(leaderConfigSupplier.getNodeIdentityProvider())
                    .canParticipateInElection(leaderConfigSupplier.canParticipateInElection())
                    .leaderEventListener(leaderConfigSupplier.getLeaderEventListener())
                    .build());
        }
        return Optional.empty();
    }

    @Override
    protected void updateNodeDetailsAndValidateVersion() {
        // The interceptor property and file-sync subscription run for every server type. Startup
        // validation and the base detail update and version check run only for an app server or
        // when the type is unset.
        enableGRPCInterceptor();
        invokeFileSyncScheduler();
        ServerType serverType = PCAppDistribution.INSTANCE().getServerType();
        if (Objects.isNull(serverType) || serverType.equals(ServerType.APPSERVER)) {
            validateStartup();
            super.updateNodeDetailsAndValidateVersion();
        }
    }

    private void invokeFileSyncScheduler() {
        try {
            // On a cold start no subscription is made, so no file sync, manifest cleanup or
            // replication runs for that start.
            if(PCUtil.isColdStart()) {
                return;
            }
            // The config file is checked when the notification arrives, not at subscription time.
            // If the file is missing, file sync, manifest cleanup and the non-critical replicator are skipped.
            Messenger.subscribe("startupNotification", o -> {
                LOGGER.log(Level.INFO,"[PC][FILESYNC] Received startup notification. Checking if file sync scheduler needs to be invoked.");
                File fileSyncConfigFile = Paths.get(SERVER_HOME.toString(), "conf", "filesyncconfig.json").toFile();
                if(!fileSyncConfigFile.exists()){
                    return;
                }
                // A parse or scheduling failure is only logged at INFO, and the manifest cleanup
                // and replicator below still start.
                try {
                    FileSyncScheduler.builder()
                            .syncInfoList(ParserFactory.getFileSyncConfigParser().parseFile(fileSyncConfigFile))
                            .build().schedule();
                }
                catch (Exception e) {
                    LOGGER.log(Level.INFO,"[PC][FILESYNC] Exception occurred while invoking file sync scheduler: {0}",e.getMessage());
                }
                FileManifestCleanupService.INSTANCE().startCleanupScheduler();
                NonCriticalFileReplicator.invoke();
            }, false, null);
        }
        catch (Exception ex) {
            // A subscription failure propagates out of updateNodeDetailsAndValidateVersion before
            // the server type check and startup validation run.
            LOGGER.log(Level.SEVERE,"[PC][FILESYNC] Failed to schedule file sync task",ex);
            throw new RuntimeException(ex);
        }
    }

    @Override
    protected void postInit(Config config) throws Exception {
        super.postInit(config);
        // The base initialisation has run first; a node that is leader then marks its own leader
        // record READY.
        if (PCAppDistribution.INSTANCE().isLeaderNode()) {
            LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Current node is elected as leader. Updating leader status to READY");
            LeaderRecordService.INSTANCE().updateLeaderStatus(PCAppDistribution.INSTANCE().getNodeId(),LeaderStatus.READY);
        }
        // Both cache-reset listeners are registered on every postInit call, whether or not this
        // node is leader.
        LeaderChangeListenerRegistry.getInstance().register(DistCacheResetLEListener.getInstance());
        LeaderChangeListenerRegistry.getInstance().register(LECacheResetListener.getINSTANCE());
    }

    @Override
    @NonNull
    protected Optional<JSONObject> getModifiedNodeDetails() {

        // Reads the stored record for this node; an absent record gives an empty result and
        // nothing to push.
        Optional<PCAppNode> appNodeOptional = CodeBlockExecutor.getWithUncheckedException(() -> getNodeService().getNodeConfigManager().get(getNodeId()));

        if (appNodeOptional.isPresent()) {
            PCAppNode appNode = appNodeOptional.get();
            // Overwrites four runtime values on the stored entity: gRPC port, install path, web
            // server port and build version. The install path is the absolute, normalized server
            // home, e.g. /srv/app/bin/.. becomes /srv/app.
            appNode.getGrpcEntity().setGrpcPort(PCAppDistribution.INSTANCE().getGRPCPort());
            appNode.getPcAppNodeDetails().setInstallPath(PCUtil.getServerHome().toAbsolutePath().normalize().toString());
            appNode.getNodeConnDetails().setPort(getWebServerPort());
            appNode.setVersion(getBuildVersion());

            JSONObject modifiedDetails = new JSONObject();
            // The whole entity, not only the four changed fields, is converted into the returned
            // JSON.
            CodeBlockExecutor.runAsUnchecked(() -> ConverterFactory.INSTANCE().getEntityToJsonConverter().convert(appNode,modifiedDetails));

            return Optional.of(modifiedDetails);
        }
        return Optional.empty();
    }



    private void enableGRPCInterceptor() {
        // Only a cold start writes use.grpc.interceptors=true into conf/PC/pc_global.properties
        // under the server home; other starts leave the file as it is.
        if (PCUtil.isColdStart()) {
            ConfFileUpdater.builder().filePath(SERVER_HOME.resolve(Paths.get("conf", "PC", "pc_global.properties")).toString())
                    .addProperty("use.grpc.interceptors", String.valueOf(true)).build().doUpdate();
        }
    }

    @Override
    protected void initializeInternal(Config config) throws Exception {
        LOGGER.log(Level.INFO, "[PC] Service Initialization :: Multi app service initialization started");
        // Only the primary copies the data-source settings into the primary DB node record.
        DistExecutor.executeIfPrimary(this::updateDbDetails);
        // Registers request handlers with the dispatcher under fixed names: two DB connection
        // processors, and the node control processor under the name it reports.
        PCRequestDispatcher.INSTANCE().addRequestProcessor("DB_CONNECTION_CHECKER", DBConnectionCheckProcessor.INSTANCE());
        PCRequestDispatcher.INSTANCE().addRequestProcessor("DB_CONNECTION_RETRIEVER",DBConnectionRetrieveProcessor.INSTANCE());
        PCRequestDispatcher.INSTANCE().addRequestProcessor(DefaultNodeControlReqProcessor.getProcessorName(),DefaultNodeControlReqProcessor.INSTANCE());
        PCServerAPI.getINSTANCE().getEventManager().addListener(ServerEventListenerImpl.INSTANCE());
        configureInterceptor(config);
    }

    /**
     * Copies the default data source's port, username and password into the primary DB node and
     * rebuilds its URL parameters from the data source URL, reusing matching existing ones via
     * DBUtil, then saves the node through the RDB node config manager.
     */
    private void updateDbDetails() throws Exception {
        DBNode dbNode = PCAppDistribution.INSTANCE().getPrimaryDBNode();
        DBParams dbParams = DBParams.getWithDefaultDS();
        Integer port = dbParams.getPort();
        String username = dbParams.getUsername();
        String password = dbParams.getPassword();
        List<DbUrlParam> newList = DBUtil.parseAndReuseMatchingParams(dbNode.getUrlParams(),dbParams.getURL());
        dbNode.setUrlParams(newList);

        // Credential and connection details are changed in place on dbNode, so the update call
        // below saves them together with the new URL parameters.
        NodeCredential credential = dbNode.getNodeConnDetails().getNodeCredential();
        credential.setUsername(username);
        credential.setPassword(password);
        NodeConnectionDetails nodeConnectionDetails = dbNode.getNodeConnDetails();
        nodeConnectionDetails.setPort(port);
        PCRdbAPI.INSTANCE().getRdbNodeService().getNodeConfigManager().update(dbNode);
    }

    private void configureInterceptor(Config config) throws Exception {
        if(PCUtil.isColdStart()) {
            // The class comes from grpc.global.interceptor.class in the service config, defaulting
            // to MultiAppServerInterceptor; it is added to the gRPC server named default, which is
            // restarted.
            Class<? extends ServerInterceptor> globalInterceptorClass = config.getClass("grpc.global.interceptor.class", MultiAppServerInterceptor.class);
            PCGrpcAPI.INSTANCE().getServerManager().addGlobalInterceptorAndRestart("default", globalInterceptorClass);
        }
    }

    @Override
    public void destroy() throws Exception {
        LOGGER.log(Level.INFO,"[PC] ## MultiApp Service DESTROYED ##");
    }

    /**
     * Stops the server with NODE_DELETED once this node is unmapped. A node not yet flagged as
     * deleted is looked up unless it has the default node id. A missing record sets the flag,
     * restores the backup directory into the server home, then stops. A node already flagged stops
     * at once.
     */
    private void validateStartup(){
        try {
            if(!PCAppDistribution.INSTANCE().isNodeDeleted()){
                if((!Objects.equals(PCAppDistribution.INSTANCE().getNodeId(), PCDistributionConstants.DEFAULT_NODE_ID)) && PCAppNodeService.INSTANCE().getNodeConfigManager().get(PCAppDistribution.INSTANCE().getNodeId()).isEmpty()){
                    // The flag is written before the restore, so if the restore fails the next
                    // start takes the else branch and stops at once.
                    PCAppDistribution.INSTANCE().updateDistributionConfig("/node/deployment/is_deleted","true");
                    CommonUtils.restoreFromBackup(SERVER_HOME.resolve(MultiAppConstants.RELATIVE_BACKUP_DIR_PATH),SERVER_HOME);
                    WrapperUtils.stopWithFatalError("Server has been unmapped. Hence, Shutting down..", PCExitCode.NODE_DELETED);
                }
            }else {
                WrapperUtils.stopWithFatalError("Server has been unmapped. Hence, Shutting down..", PCExitCode.NODE_DELETED);
            }
        } catch (Exception ex){
            // Any exception from the lookup, flag update or restore is rethrown as
            // UNABLE_TO_VALIDATE_SERVER_STARTUP.
            throw AppErrorCodes.UNABLE_TO_VALIDATE_SERVER_STARTUP.getRuntimeError(ex,"Server startup validation failed");
        }
    }

    @Nonnull
    @Override
    protected Set<SelfMetricsCollector<PCAppNode, PCAppMetric>> getSelfMetricsCollectors() {
        ServerType serverType = PCAppDistribution.INSTANCE().getServerType();
        // Unlike updateNodeDetailsAndValidateVersion, an unset server type here counts as not an
        // app server, so it gets no self-metrics collector.
        if (Objects.nonNull(serverType) && serverType == ServerType.APPSERVER) {
            return Set.of(AppSelfMetricsCollector.INSTANCE());
        }
        return Collections.emptySet();
    }

    @Nonnull
    @Override
    protected Set<ConnectionRetriever<PCAppNode>> getConnectionRetrievers() {
        return Collections.singleton(AppDBConnectionRetriever.INSTANCE());
    }

    @Override
    protected void evaluateLicense(){
        // Does nothing unless a subclass supplies a license manager, since getLicenseManager
        // returns empty here.
        getLicenseManager().ifPresent(licenseManager -> {
            try {
                // A node MARKED_AS_DELETED runs cleanupImpl and then goes on to the checks below
                // instead of returning.
                if(PCAppDistribution.INSTANCE().getCurrentNode().getNodeStatus().equals(NodeStatus.MARKED_AS_DELETED)){
                    cleanupImpl();
                }
                if(PCAppDistribution.INSTANCE().getCurrentNode().getNodeStatus().equals(NodeStatus.DELETED)){
                    WrapperUtils.stopWithFatalError("Node has been deleted. shutting down the server", PCExitCode.NODE_DELETED);
                }
                boolean licenseReInitNeeded = false;
                // Blocks this thread, polling once a minute until the status is ACTIVE. The
                // license is re-initialised only if at least one wait happened: two non-ACTIVE
                // polls, then ACTIVE, gives two minutes of sleep and one reInitLicense call.
                while(!checkLicenseStatus()){
                    licenseReInitNeeded = true;
                    WrapperUtils.warn("License is violated or node is in grace period. System will sleep for 1 minute.");
                    ThreadUtils.sleepSilently(1,TimeUnit.MINUTES);
                }
                if(licenseReInitNeeded){
                    reInitLicense();
                }
            }catch (Exception ex) {
                // The lambda cannot throw checked exceptions, so any failure is wrapped in
                // RuntimeException.
                throw new RuntimeException(ex);
            }
        });
    }

    @Override
    protected void evaluateDeployment(){
    }
    /**
     * Called by evaluateLicense for a node MARKED_AS_DELETED; does nothing unless overridden.
     */
    protected void cleanupImpl(){

    };

    /**
     * Called by evaluateLicense after the node was non-ACTIVE and became ACTIVE again; does
     * nothing unless overridden.
     */
    protected void reInitLicense(){

    };

    /**
     * A subclass returns a manager here to turn on the checks in evaluateLicense.
     */
    protected Optional<LicenseManager<PCAppNode>> getLicenseManager(){
        return Optional.empty();
    }

    private Boolean checkLicenseStatus() throws Exception{
        // Reads through PCAppNodeNonCacheableService's entity manager, not the PCAppNodeService
        // config manager used elsewhere. It is true only for ACTIVE, and getOrThrow throws if the
        // record is missing.
        return PCAppNodeNonCacheableService.INSTANCE().getEntityManager().getOrThrow(PCAppDistribution.INSTANCE().getNodeId()).getNodeStatus() == NodeStatus.ACTIVE;
    }

    @Nonnull
    @Override
    protected Set<MetricsCleaner<PCAppNode, PCAppMetric>> getMetricsCleaners() {
        return Collections.singleton(AppMetricsCleaner.INSTANCE());
    }

    @Nonnull
    @Override
    protected Set<HealthChecker<PCAppNode>> getReachabilityCheckers() {
        return Collections.singleton(AppReachabilityChecker.INSTANCE());
    }

    @Override
    protected Optional<ServerCompatibilityRule> getServerVersionCompatibilityRule() {
        // For an app server the required version is the one on this node's stored record, which
        // registration and getModifiedNodeDetails set from getBuildVersion; other or unset types
        // use the base rule.
        ServerType serverType = PCAppDistribution.INSTANCE().getServerType();
        if (Objects.nonNull(serverType) && serverType == ServerType.APPSERVER) {
            String buildVersion = PCAppDistribution.INSTANCE().getCurrentNode().getVersion();
            ServerCompatibilityRule serverCompatibilityRule = ServerCompatibilityRule.builder()
                    .serverTypeCode(ServerType.APPSERVER.getServerId())
                    .requiredVersion(buildVersion)
                    .build();
            return Optional.of(serverCompatibilityRule);
        }
        return super.getServerVersionCompatibilityRule();
    }

    @Nonnull
    @Override
    protected Long getNodeId() {
        return PCAppDistribution.INSTANCE().getNodeId();
    }

    @Nonnull
    protected Integer getWebServerPort(){
        // getModifiedNodeDetails writes this as the node's connection port; subclasses override it
        // to report their web server port.
        return -1;
    }

    @Nonnull
    protected String getBuildVersion(){
        // Subclasses override this to supply the version stamped at registration and in
        // getModifiedNodeDetails, which then becomes the required version for app servers.
        return "";
    }

}
