/*
 * Answers identity and deployment questions for the running node from distribution.json, which the
 * static initializer loads once. The gRPC port comes from a separate JSON config. The primary
 * database node and the default Redis node are fetched through their APIs, and their ids are
 * memoised in one in-memory cache keyed by server type id. Every subclass shares the static config
 * and cache through the protected accessors. updateDistributionConfig writes the file and then
 * reloads it, so the getters read the new value.
 */
package com.zoho.onprem.fw.pc.core.components.general.config;

import com.zoho.onprem.fw.pc.PCDistribution;
import com.zoho.onprem.fw.pc.PCDistributionConstants;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.common.globalconfig.PCDBSysConfig;
import com.zoho.onprem.fw.pc.core.cache.CacheOptions;
import com.zoho.onprem.fw.pc.core.cache.PCCache;
import com.zoho.onprem.fw.pc.core.cache.PCCacheFactory;
import com.zoho.onprem.fw.pc.core.components.rdb.PCRdbAPI;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBNode;
import com.zoho.onprem.fw.pc.core.components.redis.PCRedisAPI;
import com.zoho.onprem.fw.pc.core.components.redis.config.node.RedisNode;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.util.JsonConfig;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;
import com.zoho.toolkit.conf.Config;
import com.zoho.toolkit.conf.ConfigFactory;
import com.zoho.toolkit.conf.ConfigFormat;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

public abstract class PCDefaultDistribution<N extends PCDefaultAppNode> implements PCDistribution<N> {

	/**
	 * Maps a server type id to a node id. For Redis, -1 records that no default node exists, so
	 * later calls skip the API until the entry expires.
	 */
	private static final PCCache<Long, Long> PRIMARY_NODES_CACHE = createCache();

	private static final JsonConfig DISTRIBUTION_CONFIG;
	private static final Config GRPC_CONFIG ;

	static {
		// Runs at class load, after the cache initializer above because static fields initialise
		// in textual order.
		Path configPath = PCUtil.getPCConfPath().resolve("distribution.json");
		DISTRIBUTION_CONFIG = JsonConfig.builder()
				.filePath(configPath.toString())
				.build();
		DISTRIBUTION_CONFIG.loadFromFile();
		GRPC_CONFIG =ConfigFactory.parseFile(PCDistributionConstants.GRPC_CONFIG_PATH, ConfigFormat.JSON);
	}

	/**
	 * Reads the cache options from cache.properties under the conf path. Any key that is absent
	 * takes the given default, for example an expiry of 10, an initial capacity of 100 and a
	 * maximum size of 1000.
	 */
	private static PCCache<Long, Long> createCache() {
		Config config = ConfigFactory.parseFile(PCUtil.getPCConfPath().resolve("Cache").resolve("cache.properties"),
				ConfigFormat.PROPERTIES);
		return PCCacheFactory.getOrCreateInMemoryCache(
				"PRIMARY_NODES_CACHE",
				CacheOptions.builder()
						.enableSoftValues(config.getBoolean("im.cache.enable.soft.value", false))
						.enableWeakKeys(config.getBoolean("im.cache.enable.weak.keys", false))
						.enableWeakValues(config.getBoolean("im.cache.enable.weak.values", false))
						.enableStats(config.getBoolean("im.cache.enable.stats", false))
						.expireAfter(config.getInt("im.cache.alive.time.in.min", 10))
						.initialCapacity(config.getInt("im.cache.initial.Capacity", 100))
						.maxSize(config.getInt("im.cache.max.size", 1000))
						.build()
		);
	}

	@Override
	public final Long getNodeId() {
		return DISTRIBUTION_CONFIG.getAsLong("/node/node_id");
	}

	@Override
	public Long getLeaderId() {
		return DISTRIBUTION_CONFIG.getAsLong("/node/leader_id");
	}

	@Override
	public final Long getDeployId() {
		return DISTRIBUTION_CONFIG.getAsLong("/node/deployment/deploy_id");
	}

	@Override
	public final Boolean isDistributed() {
		return DISTRIBUTION_CONFIG.getAsBoolean("/node/deployment/is_distributed");

	}

	@Override
	public Boolean isAutoRegister(){
		return DISTRIBUTION_CONFIG.getAsBoolean("/node/deployment/is_autoregister");
	}
	
	@Override
	public Boolean isRegistered(){
		return DISTRIBUTION_CONFIG.getAsBoolean("/node/deployment/is_registered");
	}

	@Override
	public Boolean isNodeDeleted(){ return DISTRIBUTION_CONFIG.getAsBoolean("/node/deployment/is_deleted"); }
	
    @Override
    public final Integer getGRPCPort() {
        // Reads the port from the nested path grpc_servers, then default, then port.
        return GRPC_CONFIG.getConfig("grpc_servers").getConfig("default").getInt("port") ;
    }

	@Override
	public final Long getServerId() {
		// Casts the current node to N to reach its server entity. Checked exceptions from the
		// lookup are rethrown unchecked.
		return CodeBlockExecutor.getWithUncheckedException(()->(((N)getCurrentNode()).getServerEntity()).getId());
	}

	@Override
	public final DBNode getPrimaryDBNode() {
		long serverTypeId = ServerType.DATABASE.getServerId();
		PCRdbAPI rdbAPI = PCRdbAPI.INSTANCE();
		// On a miss, this asks the RDB API for the primary node and caches its id. On a hit, it
		// resolves the cached id through the node config manager. A hit can therefore return the
		// old primary until the entry expires.
		Long cachedId = PRIMARY_NODES_CACHE.get(serverTypeId);
		if (cachedId == null) {
			DBNode primaryDB = rdbAPI.getPrimaryDBNode();
			PRIMARY_NODES_CACHE.put(serverTypeId, primaryDB.getId());
			return primaryDB;
		} else
			return CodeBlockExecutor
					.<DBNode>getWithUncheckedException(
							() -> rdbAPI.getRdbNodeService().getNodeConfigManager().getOrThrow(cachedId));
	}

	@Override
	public void updateDistributionConfig(String key, String value) throws Exception {
		// Reloading after the write makes the getters see the updated key.
		DISTRIBUTION_CONFIG.updateJsonNodeAndWriteToFile(key,value);
		DISTRIBUTION_CONFIG.loadFromFile();
	}

	@Override
	public void updateGlobalDistributionConfigIn(String key, String value, String description) throws Exception {
		PCDBSysConfig.getINSTANCE().setSystemConfigValue(key, value, description);
	}

	@Override
	public Boolean isCacheNode() {
		// A missing flag counts as false.
		return NullSafeExecutor.getOrDefault(DISTRIBUTION_CONFIG.getAsBoolean("/node/is_cache_node") , false ); 
	}
	
	@Override
	public Boolean isLeaderNode() {
		// Compares the configured leader_id, or -1 when it is absent, with this node's node_id.
		return Objects.equals(NullSafeExecutor.getOrDefault(DISTRIBUTION_CONFIG.getAsLong("/node/leader_id") ,-1), getNodeId());
	}

	@Override
	public ServerType getServerType() {
		Long serverTypeId = DISTRIBUTION_CONFIG.getAsLong("/node/server_type_id") ;
		// -1 is the sentinel for "no server type", and the method returns null in that case.
		if(serverTypeId != -1) return ServerType.getServerType(serverTypeId);
		return null;
	}

	@Override
	public final Optional<RedisNode> getDefaultRedisNode() {
		long serverTypeId = ServerType.REDIS.getServerId();
		// For example, a cached -1 returns empty without querying Redis. A cached real id is
		// resolved through the node config manager.
		Long cachedId = PRIMARY_NODES_CACHE().get(serverTypeId);
		if (cachedId != null) {
			if(cachedId == -1)
				return Optional.empty();
			return CodeBlockExecutor.getWithUncheckedException(
					() -> PCRedisAPI.INSTANCE().getRedisNodeService().getNodeConfigManager().get(cachedId));
		}
		Optional<RedisNode> optionalNode = PCRedisAPI.INSTANCE().getDefaultNode();
		optionalNode
		.ifPresentOrElse(node -> PRIMARY_NODES_CACHE().put(serverTypeId, node.getId()), () -> PRIMARY_NODES_CACHE().put(serverTypeId, -1L));
		return optionalNode;
	}

	/**
	 * Lets subclasses use the same static cache that this class populates.
	 */
	protected static PCCache<Long, Long> PRIMARY_NODES_CACHE() {
		return PRIMARY_NODES_CACHE;
	}

	protected static JsonConfig getDISTRIBUTION_CONFIG() {
		return DISTRIBUTION_CONFIG;
	}
	
}
