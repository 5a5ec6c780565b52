/*
 * Registers the default app node, first creating the DEFAULT server and its primary database node
 * when they are missing. getDefaultEntity looks up the server named DEFAULT and adds it if absent.
 * The add uses a handler that then registers a PostgreSQL primary database node from the default
 * data source. The server is then read back for its id, and an enabled, active app node is built
 * for that server with the distribution's gRPC port. After the app node is added, its handler
 * calls the register handler and writes the node id, server type and registration flags into the
 * distribution config.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.deployment;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.zoho.onprem.fw.cp.rdb.DBParams;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.handler.EntityAdditionHandler;
import com.zoho.onprem.fw.pc.PCDistribution;
import com.zoho.onprem.fw.pc.PCDistributionConstants;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.common.component.config.entity.NodeConnectionDetails;
import com.zoho.onprem.fw.pc.common.component.config.entity.NodeCredential;
import com.zoho.onprem.fw.pc.common.component.task.monitor.ActiveStatus;
import com.zoho.onprem.fw.pc.common.component.task.monitor.NodeStatus;
import com.zoho.onprem.fw.pc.core.components.general.config.entity.GrpcEntity;
import com.zoho.onprem.fw.pc.core.components.license.PCNodeGracePeriodTracker;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeDetails;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeService;
import com.zoho.onprem.fw.pc.core.components.rdb.DBUtil;
import com.zoho.onprem.fw.pc.core.components.rdb.PCRdbAPI;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBNode;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBNodeDetails;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBRole;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DatabaseType;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DbUrlParam;
import com.zoho.onprem.fw.pc.core.components.server.PCServerAPI;
import com.zoho.onprem.fw.pc.core.components.server.ServerEntity;
import com.zoho.onprem.fw.pc.deployment.AbstractDefaultRegisterNode;
import com.zoho.onprem.fw.pc.deployment.handler.RegisterHandler;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PCAppNodeDefaultRegister extends AbstractDefaultRegisterNode<Long, PCAppNode> {
	/**
	 * Read once when the class is initialised, so the server.home system property must be set by
	 * then; Paths.get rejects a null string with a NullPointerException.
	 */
	private static final Path SERVER_HOME = Paths.get(System.getProperty("server.home"));
	private static final Logger LOGGER = Logger.getLogger(PCAppNodeDefaultRegister.class.getName());

	@Override
	protected EntityManager<Long, PCAppNode> getEntityManager() {
		return PCAppNodeService.INSTANCE().getNodeConfigManager();
	}

	@Override
	protected Optional<PCAppNode> getDefaultEntity() throws Exception {
		// The default IP is used as both the hostname and the IP of a newly created server.
		String defaultIP = ServerEntity.getDefaultIP();
		Optional<ServerEntity> defaultServerEntity = PCServerAPI.getINSTANCE().getServerManager().get(
			() ->
				new Criteria(new Column("PCServerTable", "SERVER_NAME"), "DEFAULT", QueryConstants.EQUAL)
		);
		// The server is created only when no row is named DEFAULT, so repeated calls reuse the
		// existing server and add no further database node.
		if (defaultServerEntity.isEmpty()) {
			LOGGER.log(Level.INFO, "[PC] Auto registering default server");
			// One timestamp serves as both created and modified time, so the two match on the new
			// row.
			final Long currTime = System.currentTimeMillis();
			ServerEntity serverEntity =
				ServerEntity
					.builder()
						.serverName("DEFAULT")
						.createdTime(currTime)
						.modifiedTime(currTime)
						.hostname(defaultIP)
						.ip(defaultIP)
						.osType(PCDistribution.getOSType())
						.activeStatus(1)
						.enabled(true)
					.build();
			PCServerAPI.getINSTANCE().getServerManager().add(serverEntity, getEntityAdditionHandler());
			LOGGER.log(Level.INFO, "[PC] Default server auto registration completed");
		}
		// Read again so the id is taken the same way whether the server existed or was just added;
		// get() throws if the row is still missing.
		Long defaultServerId = PCServerAPI.getINSTANCE().getServerManager().get(
				() ->
					new Criteria(new Column("PCServerTable", "SERVER_NAME"), "DEFAULT", QueryConstants.EQUAL)
			).get().getId();
		// The node is read back through inner joins of its connection details, gRPC details and grace period
		// tracker (MultiAppService writes its ports into the first two) and found by its server type, so it is added with
		// them; it starts enabled and ACTIVE.
		PCAppNode appNode = PCAppNode
							.builder()
								.nodeName(PCDistributionConstants.DEFAULT_NODE_NAME)
								.serverTypeId(ServerType.APPSERVER.getServerId())
								.nodeStatus(NodeStatus.ACTIVE.getStatusCode())
								.isEnabled(Boolean.TRUE)
								.activeStatusCode(ActiveStatus.ACTIVE.getStatusCode())
								.nodeConnDetails(NodeConnectionDetails.builder().serverId(defaultServerId).build())
								.grpcEntity(GrpcEntity.builder().grpcPort(PCAppDistribution.INSTANCE().getGRPCPort()).build())
								.gracePeriodTracker(PCNodeGracePeriodTracker.builder().gracePeriodStartDate(0L).gracePeriodExpiryDate(0L).build())
								.pcAppNodeDetails(PCAppNodeDetails
										.builder()
											.serverID(defaultServerId)
										.build())
							.build();
		return Optional.of(appNode);
	}

	private EntityAdditionHandler<Long, ServerEntity> getEntityAdditionHandler() {
		return new EntityAdditionHandler.DefaultHandler<>() {
			@Override
			public void afterAdd(Set<Long> ids) throws Exception {
				// The server add yields its new id; an empty id set throws a bare RuntimeException
				// and the database node is not created.
				final Long serverId = ids.stream().findAny().orElseThrow(RuntimeException::new);
				long currentTime = System.currentTimeMillis();
				// Create a default db node using the default connection param
				DBParams dbParams = DBParams.getWithDefaultDS();
				// The URL parameters of the default data source are parsed and kept on the
				// database node.
				List<DbUrlParam> urlParams = DBUtil.getDbUrlParamsFromUrl(dbParams.getURL());
				DBNode dbNode = DBNode.builder()
						.nodeName("PRIMARY-DATABASE")
						.createdTime(currentTime)
						.modifiedTime(currentTime)
						.serverTypeId(ServerType.DATABASE.getServerId())
						.dbNodeDetails(createDBNodeDetails())
						.isEnabled(Boolean.TRUE)
						.activeStatusCode(ActiveStatus.ACTIVE.getStatusCode())
						.nodeConnDetails(createDbNodeConnectionDetails(dbParams,serverId))
						.urlParams(urlParams)
						.build();
				LOGGER.log(Level.INFO, "[PC] Auto registering Primary database node");
				// Runs inside the server's afterAdd, so the database node is added only when the
				// DEFAULT server was newly created here.
				PCRdbAPI.INSTANCE().getRdbNodeService().getNodeConfigManager().add(dbNode);
			}
		};
	}

	private DBNodeDetails createDBNodeDetails() {
		String dbName = DBParams.getWithDefaultDS().getDatabaseName();
		// The database path is the absolute form of the server home plus pgsql/data; for example,
		// a server home of /srv/home gives /srv/home/pgsql/data. The role is always PRIMARY and
		// the type POSTGRES.
		return DBNodeDetails.builder().dbName(dbName)
				.dbRole(DBRole.PRIMARY.getRoleId())
				.dbType(DatabaseType.POSTGRES.getTypeId())
				.dbPath(SERVER_HOME.resolve("pgsql").resolve("data").toAbsolutePath().toString())
				.build();
	}

	/**
	 * Copies the default data source's username, password and port into the connection details,
	 * marks the connection secure and binds it to the new server id.
	 */
	private NodeConnectionDetails createDbNodeConnectionDetails(DBParams dbParams, long serverId) throws Exception {
		// Create node cred and is secure flag from dbParams
		String username = dbParams.getUsername();
		String password = dbParams.getPassword();
		int port = dbParams.getPort();

		NodeCredential nodeCredential = NodeCredential.builder().username(username).password(password).build();
		return NodeConnectionDetails.builder()
				.secureConnection(Boolean.TRUE)
				.port(port)
				.nodeCredential(nodeCredential)
				.serverId(serverId).build();
	}

	@Override
	protected EntityAdditionHandler<Long, PCAppNode> getDefaultAdditionHandler() {
		return new EntityAdditionHandler<>() {
			@Override
			public void beforeAdd(Collection<PCAppNode> entities) throws Exception {
				getRegisterHandler().beforeRegister(entities.stream().findFirst().get());
			}

			@Override
			public void afterAdd(Set<Long> ids) throws Exception {
				LOGGER.log(Level.INFO, "[PC] Updating distribution configuration after default app node auto registration");
				// The register handler runs before any config is written, so a failure there
				// leaves the distribution config unchanged.
				getRegisterHandler().afterRegister(ids.stream().findFirst().get());
				PCAppDistribution.INSTANCE().updateDistributionConfig("/node/deployment/is_registered", "true");
				PCAppDistribution.INSTANCE().updateDistributionConfig("/node/node_id",
						String.valueOf(ids.stream().findFirst().get()));
				PCAppDistribution.INSTANCE().updateDistributionConfig("/node/deployment/is_distributed", "true");
				// Stored as the decimal string of the APPSERVER type id, like the node id above.
				PCAppDistribution.INSTANCE().updateDistributionConfig("/node/server_type_id",
						String.valueOf(ServerType.APPSERVER.getServerId()));
			}

			@Override
			public void onSuccess(Set<Long> ids) {
				LOGGER.log(Level.INFO, "[PC] Successfully auto registered the default app node.");
			}

			@Override
			public void onFail(Exception exception) throws Exception {

			}
		};
	}

	protected RegisterHandler<Long, PCAppNode> getRegisterHandler() {
		// Returns a dummy handler; subclasses can override this protected method to add their own
		// before- and after-register steps.
		return RegisterHandler.dummyHandler();
	}
}
