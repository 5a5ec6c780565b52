/*
 * Singleton node service for controller nodes, built once when the class initializes. The
 * constructor registers an encrypted marshaller for ControllerNode and then wraps a centralised
 * persistable cache in a cacheable entity manager. It also creates a non-cached entity manager and
 * a gRPC request dispatcher that picks a channel per target node. AbstractControllerService adds
 * its request processor to this dispatcher. Reachability and status checks delegate to the
 * controller checker singletons.
 */
package com.zoho.onprem.fw.controller;

import com.zoho.onprem.fw.controller.grpc.ControllerGrpcChannelManager;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.controller.node.config.NodeConfigManagerFactory;
import com.zoho.onprem.fw.controller.task.monitor.ControllerReachabilityChecker;
import com.zoho.onprem.fw.controller.task.monitor.ControllerStatusChecker;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.cache.CacheAdapter;
import com.zoho.onprem.fw.pc.core.cache.PCCache;
import com.zoho.onprem.fw.pc.core.cache.PCCacheFactory;
import com.zoho.onprem.fw.pc.core.cache.PCMarshallerRegistry;
import com.zoho.onprem.fw.pc.core.communication.PCCommunicationAPI;
import com.zoho.onprem.fw.pc.core.communication.clientserver.RequestDispatcher;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCRequest;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCResponse;
import com.zoho.onprem.fw.pc.core.components.general.config.DefaultNodeService;
import com.zoho.onprem.fw.pc.core.components.general.config.NodeReachabilityChecker;
import com.zoho.onprem.fw.pc.core.components.general.config.NodeStatusChecker;
import com.zoho.onprem.fw.pc.core.components.general.config.entity.GrpcEntity;
import com.zoho.onprem.fw.pc.core.components.grpc.client.GrpcChannelManager;
import com.zoho.onprem.fw.pc.core.components.grpc.client.GrpcConnectionConfig;
import com.zoho.onprem.fw.pc.core.entity.PCEntityManagerFactory;
import com.zoho.onprem.fw.pc.core.entity.cache.CacheAdapterFactory;
import com.zoho.onprem.fw.pc.util.PCUtil;

import javax.annotation.Nonnull;

public class ControllerNodeService extends DefaultNodeService<ControllerNode> 
{

	/**
	 * Created eagerly in the static initializer, so an exception thrown by the constructor
	 * surfaces as an ExceptionInInitializerError on first use of the class.
	 */
	private static final ControllerNodeService INSTANCE = new ControllerNodeService();
	
	private final EntityManager<Long, ControllerNode> entityManager;
	private final EntityManager<Long, ControllerNode> nonCacheableEntityManager;
	private final RequestDispatcher<ControllerNode, PCRequest, PCResponse> requestDispatcher;

	private ControllerNodeService() 
	{
		// Registered before the cache is created, so ControllerNode values go through the
		// encrypting marshaller.
		PCMarshallerRegistry.registerEncryptedMarshaller(ControllerNode.class);
		PCCache<Long, ControllerNode> pcCache = PCCacheFactory.getOrCreateCentralisedPersistableCache("CONTROLLER_NODE_CACHE", Long.class, ControllerNode.class);
		CacheAdapter<Long, ControllerNode> cacheAdapter = CacheAdapterFactory.createCacheAdapter(pcCache);

		@SuppressWarnings("unchecked")
		NodeConfigManagerFactory nodeConfigManagerFactory = (NodeConfigManagerFactory) PCUtil.getConfig().getInstance("controller.node.config.manager.factory", new NodeConfigManagerFactory());
		// Cache-backed manager returned by both getNodeConfigManager and getEntityManager.
		entityManager = PCEntityManagerFactory.createCacheableEntityManager(cacheAdapter, nodeConfigManagerFactory.create());
		// Reads and writes ControllerNode without going through CONTROLLER_NODE_CACHE.
		nonCacheableEntityManager = PCEntityManagerFactory.createNonCacheableEntityManager(ControllerNode.class);

		// The lambda maps each target ControllerNode to the gRPC channel the dispatcher sends on.
		requestDispatcher = PCCommunicationAPI.INSTANCE().getRequestDispatcherFactory().createGrpcRequestDispatcher(controllerNode ->
		{
			// id -1 marks a node without a registered channel; connect directly by host and port
			if (controllerNode.getId() == -1) {
				String host = controllerNode.getHost();
				GrpcEntity grpcEntity = controllerNode.getGrpcEntity();

				String channelName = host + ":" + grpcEntity.getGrpcPort();

				// The supplier builds a default-config connection for that host and gRPC entity,
				// for use when no channel is stored under the name yet.
				return GrpcChannelManager.getInstance().getOrCreateChannel(channelName, ()->
				{
					return GrpcConnectionConfig.createWithDefaultConfig(host, grpcEntity, null);
				});
			} else {
				// Registered nodes use the channel kept for their id by
				// ControllerGrpcChannelManager.
				return ControllerGrpcChannelManager.INSTANCE().get(controllerNode.getId());
			}
		});
	}

	@Nonnull
	@Override
	public EntityManager<Long, ControllerNode> getNodeConfigManager()
	{
		return this.entityManager;
	}

	@Nonnull
	public EntityManager<Long, ControllerNode> getNonCacheableEntityManager() {
		return this.nonCacheableEntityManager;
	}

	@Nonnull
	@Override
	public NodeReachabilityChecker<ControllerNode> getNodeReachabilityChecker()
	{
		return ControllerReachabilityChecker.INSTANCE();
	}

	@Nonnull
	@Override
	public NodeStatusChecker<ControllerNode> getNodeStatusChecker()
	{
		return ControllerStatusChecker.INSTANCE();
	}

	/**
	 * Returns the same cache-backed manager as getNodeConfigManager.
	 */
	public EntityManager<Long, ControllerNode> getEntityManager() 
	{
		return this.entityManager;
	}

	public static ControllerNodeService INSTANCE()
	{
		return INSTANCE;
	}

	public RequestDispatcher<ControllerNode, PCRequest, PCResponse> getRequestDispatcher() {
		return requestDispatcher;
	}
}
