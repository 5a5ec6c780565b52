/*
 * Deploys a controller node, bundled or remote, on top of the shared deploy strategy. For REMOTE
 * targets, validate asks the remote agent through getChannel() for its system info, build info and
 * distribution.json, and stops if the port, version or node id don't fit. getExecutableTasks
 * builds the ordered task list handed to the base strategy: register the primary database's data
 * source and the controller node, delete two lock files, turn on DB startup and copy a public key
 * for REMOTE targets, and finally patch distribution.json.
 */
package com.zoho.onprem.fw.deployment;

import com.zoho.onprem.agent.communication.grpc.client.AgentReqDispatcherUtil;
import com.zoho.onprem.agent.processor.remotefile.RemoteFileType;
import com.zoho.onprem.agent.tasks.TaskContext;
import com.zoho.onprem.agent.tasks.impl.ConfFileTaskContext;
import com.zoho.onprem.agent.tasks.impl.EntityRegisterTaskContext;
import com.zoho.onprem.agent.tasks.impl.FileDMLTaskContext;
import com.zoho.onprem.agent.tasks.impl.JSONFileTaskContext;
import com.zoho.onprem.agent.tasks.impl.XMLFileTaskContext;
import com.zoho.onprem.fw.controller.AbstractControllerService;
import com.zoho.onprem.fw.controller.mickeytools.postgres.PCAdminDBAdapter;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.filesync.interfaces.FileSyncInfo;
import com.zoho.onprem.fw.pc.PCDistributionConstants;
import com.zoho.onprem.fw.pc.common.component.config.entity.NodeConnectionDetails;
import com.zoho.onprem.fw.pc.common.errorcode.impl.PCCommonErrorCodes;
import com.zoho.onprem.fw.pc.core.components.admindb.DataSourceRegisterContext;
import com.zoho.onprem.fw.pc.core.components.admindb.ds.DBAdapterEntity;
import com.zoho.onprem.fw.pc.core.components.admindb.ds.DatasourceEntity;
import com.zoho.onprem.fw.pc.core.components.general.version.ServerVersionCompatibilityManager;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.components.rdb.DBUtil;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBNode;
import com.zoho.onprem.fw.pc.deployment.AbstractDeployStrategy;
import com.zoho.onprem.fw.pc.deployment.DeployValidator;
import com.zoho.onprem.fw.pc.deployment.RegisterContext;
import com.zoho.onprem.fw.pc.deployment.handler.DeploymentHandler;
import com.zoho.onprem.fw.pc.error.ControllerErrorCodes;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

public class ControllerDeployer extends AbstractDeployStrategy<ControllerNode> {
	private static final Logger LOGGER = Logger.getLogger(ControllerDeployer.class.getName());
	/**
	 * Read once at class load from the server.home system property, so that property must be set
	 * before the class is first used. It locates this machine's configuration.properties, whose
	 * public key is copied to remote targets.
	 */
	private static final Path SERVER_HOME = Paths.get(System.getProperty("server.home"));
	private final ControllerNode controllerNode;
	/**
	 * Decides whether remote validation runs, which extra tasks are added and which register
	 * context is returned.
	 */
	private final ControllerType controllerType;

	public ControllerDeployer(@Nonnull ControllerNode controllerNode, @Nonnull ControllerType controllerType) {
		this.controllerNode = controllerNode;
		this.controllerType = controllerType;
	}

	@Override
	public void validate() throws Exception {
		// The base checks run first, and BUNDLED targets stop there.
		super.validate();
		if (controllerType == ControllerType.REMOTE) {
			validateRemoteController();
		}
	}

	private void validateRemoteController() throws Exception {
		LOGGER.log(Level.INFO, "[ColDB] Remote Controller validation started...");
		Path colDBBuildInfoRelativePath = Paths.get("conf", "build_info.properties");
		final Properties remoteBuildInfo = AgentReqDispatcherUtil
				.getINSTANCE()
				.getRemoteFileConfig(RemoteFileType.PROPERTIES, colDBBuildInfoRelativePath.toString(), getChannel());
		final Properties systemInfo = AgentReqDispatcherUtil.getINSTANCE().getSystemInfo(getChannel());
		// A missing or non-numeric port makes parseInt throw NumberFormatException. The equals
		// call boxes currentPort and compares by value, so a remote 8080 against a configured 8443
		// fails the deployment.
		final Integer remoteServerPort = Integer.parseInt(systemInfo.getProperty("port"));
		final int currentPort = getNode().getNodeConnDetails().getPort();
		if (!remoteServerPort.equals(currentPort)) {
			throw PCCommonErrorCodes.DEPLOYMENT_FAILED_AS_REMOTE_SERVER_PORT_DOES_NOT_MATCH_WITH_INSTALLED_PORT.getRuntimeError("Remote server web server port doesn't match");
		}
		// The remote build's VERSION must be accepted as compatible with the controller server
		// type.
		if (!ServerVersionCompatibilityManager.getInstance().isCompatible(AbstractControllerService.SERVER_TYPE, remoteBuildInfo.getProperty("VERSION"))) {
			throw ControllerErrorCodes.DEPLOYMENT_FAILED_AS_BUILD_VERSION_MISMATCH.getError("ColDB deployment validation failed. Build version doesn't match");
		}
		Path distJsonRelativePath = Paths.get("conf", "PC", "distribution.json");
		final Properties distributionProps = AgentReqDispatcherUtil.getINSTANCE().getRemoteFileConfig(RemoteFileType.JSON, distJsonRelativePath.toString(), getChannel());
		// The remote node id must still equal DEFAULT_NODE_ID, the same value the REMOTE tasks
		// below write back. Any other id is reported as an already deployed controller.
		if (!distributionProps.getProperty("node.node_id").equals(String.valueOf(PCDistributionConstants.DEFAULT_NODE_ID))) {
			throw ControllerErrorCodes.REMOTE_CONTROLLER_ALREADY_DEPLOYED.getError("ColDB deployment validation failed. Controller already deployed");
		}
		LOGGER.log(Level.INFO, "[ColDB] Remote Controller successfully validated.");
	}

	@Override
	protected DeploymentHandler getHandler() {
		// Every failure, bundled or remote, is rethrown wrapped in
		// REMOTE_CONTROLLER_DEPLOYMENT_FAILED rather than handled.
		return new DeploymentHandler.DefaultHandler() {
			@Override
			public void onFail(Exception ex) throws Exception {
				throw ControllerErrorCodes.REMOTE_CONTROLLER_DEPLOYMENT_FAILED.getError(ex);
			}
		};
	}

	@Override
	protected Supplier<List<TaskContext>> getExecutableTasks() {
		// The list is built when this method runs, not when the supplier is called, and the
		// returned supplier hands back that same list each time.
		return CodeBlockExecutor.getWithUncheckedException(() -> {
			DatasourceEntity datasourceEntity = createDataSourceEntity();

			EntityRegisterTaskContext dsEntityTaskContext = EntityRegisterTaskContext.builder()
					.entity(datasourceEntity)
					.serializedFileRelativePath(DataSourceRegisterContext.getINSTANCE().getSerializedFileRelativePath())
					.build();

			// Both register contexts share one serialized file path, controller_ plus the
			// DeploymentParams class name plus _serialized.txt.
			EntityRegisterTaskContext nodeEntityTaskContext = EntityRegisterTaskContext.builder()
					.entity(controllerNode)
					.serializedFileRelativePath(getNodeRegisterInfo().getSerializedFileRelativePath())
					.build();

			FileDMLTaskContext lockFileDeleteTaskContext = FileDMLTaskContext.builder()
					.relativeDeleteList(List.of("bin" + File.separator + "register.lock"))
					.build();

			FileDMLTaskContext deployLockDeleteTaskContext = FileDMLTaskContext.builder()
					.relativeDeleteList(List.of("bin" + File.separator + "deployment.lock"))
					.build();

			// The list is copied into an ArrayList because Arrays.asList is fixed-size and more
			// tasks are appended. The final order is data source, node, the two lock deletions,
			// the REMOTE extras, and distribution.json last.
			List<TaskContext> executableTask = new ArrayList<>(Arrays.asList(dsEntityTaskContext, nodeEntityTaskContext, lockFileDeleteTaskContext, deployLockDeleteTaskContext));
			Map<String, String> distributionConfigMap = new HashMap<>();
			// The keys are slash paths into distribution.json. is_primary_app is false for both
			// types, and for BUNDLED it is the only update.
			distributionConfigMap.put("/node/deployment/is_primary_app", String.valueOf(false));
			// REMOTE targets get fixed distribution, node type, cache, role and server type
			// values. Their node id is reset to DEFAULT_NODE_ID, the value
			// validateRemoteController requires.
			if (controllerType == ControllerType.REMOTE) {
				distributionConfigMap.put("/node/deployment/is_distributed", "true");
				distributionConfigMap.put("/node/node_type", "Controller");
				distributionConfigMap.put("/node/is_cache_node", "false");
				distributionConfigMap.put("/node/node_role", "2");
				distributionConfigMap.put("/node/server_type_id", "21");
				distributionConfigMap.put("/node/node_id", PCDistributionConstants.DEFAULT_NODE_ID.toString());

				Map<String, String> startDBPropMap = new HashMap<>();
				// One pattern-to-replacement pair, reused for two files, replaces text matching
				// .*StartDBServer.* with a StartDBServer configuration element whose value is
				// true.
				startDBPropMap.put(".*StartDBServer.*", "<configuration name=\"StartDBServer\" value=\"true\"/>");
				ConfFileTaskContext enableDBTask = ConfFileTaskContext.builder()
						.searchAndReplaceList(startDBPropMap)
						.filePath(Paths.get("conf", "product-config.xml").toString())
						.build();
				executableTask.add(enableDBTask);
				ConfFileTaskContext enableDBTask1 = ConfFileTaskContext.builder()
						.searchAndReplaceList(startDBPropMap)
						.filePath(Paths.get("conf", "Persistence", "persistence-configurations.xml").toString())
						.build();
				executableTask.add(enableDBTask1);

				// Relative to the remote install, like the other tasks' paths.
				XMLFileTaskContext startDBXMLUpdateTask = XMLFileTaskContext
						.builder()
						.filePath(Paths.get("conf", "customer-config.xml").toString())
						.elementTag("configuration")
						.matchingAttributeMap(Collections.singletonMap("name", "StartDBServer"))
						.keyValueMap(Collections.singletonMap("value", Boolean.TRUE.toString()))
						.build();
				// customer-config.xml gets the same setting by attribute match rather than text
				// replacement: configuration elements named StartDBServer get value true.
				executableTask.add(startDBXMLUpdateTask);

				// Built from a file on this machine, so a read failure fails the building of the
				// whole task list.
				ConfFileTaskContext iscPublicKeyTask = getIscPublicKeyTask();
				executableTask.add(iscPublicKeyTask);

			}
			JSONFileTaskContext jsonFileTaskContext = JSONFileTaskContext.builder()
					.relativeFilePath(Paths.get("conf", "PC", "distribution.json").toString())
					.updateMap(distributionConfigMap)
					.build();
			executableTask.add(jsonFileTaskContext);

			return () -> executableTask;
		});
	}

	/**
	 * Loads SERVER_HOME/ColDB/conf/configuration.properties and takes internalrequest.publickey.
	 * It returns a task that adds or updates that key in the target's
	 * conf/configuration.properties, and try-with-resources closes the stream even when loading
	 * fails.
	 */
	private ConfFileTaskContext getIscPublicKeyTask() {
		return CodeBlockExecutor.getWithUncheckedException(() -> {
			Properties properties = new Properties();
			String filePath = SERVER_HOME.resolve(Paths.get("ColDB", "conf", "configuration.properties")).toString();
			try(FileInputStream fileInputStream = new FileInputStream(filePath)) {
				properties.load(fileInputStream);
				String value = properties.get("internalrequest.publickey").toString();
				return ConfFileTaskContext.builder()
						.addOrUpdateList(Map.of("internalrequest.publickey", value))
						.filePath("conf" + File.separator + "configuration.properties")
						.build();
			}
		});
	}

	@Override
	protected String getDeployProcessorName() {
		return "DEFAULT_DEPLOY_PROCESSOR";
	}

	private DatasourceEntity createDataSourceEntity() {
		final DBNode primaryDb = PCAppDistribution.INSTANCE().getPrimaryDBNode();
		NodeConnectionDetails connectionDetails = primaryDb.getNodeConnDetails();
		String username = connectionDetails.getNodeCredential().getUsername();
		String password = connectionDetails.getNodeCredential().getPassword();
		String jdbcUrl = DBUtil.getJdbcUrl(primaryDb);

		// The pool bounds of 5 to 15, read-committed isolation, and the PostgreSQL driver and SQL
		// generator are fixed. Only the JDBC URL and the credentials come from the primary DB
		// node.
		DBAdapterEntity adapterEntity = DBAdapterEntity.builder()
				.url(jdbcUrl)
				.username(username)
				.password(password)
				.minConCount(5)
				.maxConCount(15)
				.transactionLevel("TRANSACTION_READ_COMMITTED")
				.sqlGenerator("com.adventnet.db.adapter.postgres.PostgresSQLGenerator")
				.driverName("org.postgresql.Driver")
				.build();
		return DatasourceEntity.builder().adapterEntity(adapterEntity).adapterClass(PCAdminDBAdapter.class.getName()).dsName("pc_admin_ds").build();
	}

	@Override
	public ControllerNode getNode() {
		return controllerNode;
	}

	@Override
	public RegisterContext getNodeRegisterInfo() {
		// BUNDLED gets the plain DEPLOY context and REMOTE gets the DEPLOY_AND_AUTOREGISTER one.
		if(controllerType == ControllerType.BUNDLED) {
			return ControllerRegisterContext.INSTANCE();
		}
		return RemoteControllerRegisterContext.INSTANCE();
	}

	@Override
	protected List<FileSyncInfo> getFileTransferList() {
		// Sends masterIV, masterKey and conf/customer-config.xml; the last is also the file the
		// REMOTE XML task edits.
		return Arrays.asList(
				FileSyncInfo.getDefaultFileSyncInfo("masterIV"),
				FileSyncInfo.getDefaultFileSyncInfo("masterKey"),
				FileSyncInfo.getDefaultFileSyncInfo("conf" + File.separator + "customer-config.xml")
		);
	}

	@Override
	protected DeployValidator<ControllerNode> getDeployValidator() {
		return ControllerDeployValidator.INSTANCE();
	}

}
