/*
 * Hands out gRPC channels to application nodes, building one per node on first request and reusing
 * it under a channel name made from the node id. Each public lookup goes through
 * getOrCreateChannel, which resolves the node's host and gRPC settings from the subclass's entity
 * manager and attaches a per-node client interceptor. Those interceptors live in a static
 * in-memory cache shared by every subclass and keyed only by node id. Subclasses supply the entity
 * manager and may change the channel name prefix.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.grpc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.core.cache.CacheOptions;
import com.zoho.onprem.fw.pc.core.cache.PCCache;
import com.zoho.onprem.fw.pc.core.cache.PCCacheFactory;
import com.zoho.onprem.fw.pc.core.communication.broadcast.grpc.GrpcChannelProvider;
import com.zoho.onprem.fw.pc.core.components.general.config.PCDefaultAppNode;
import com.zoho.onprem.fw.pc.core.components.grpc.PCGrpcAPI;
import com.zoho.onprem.fw.pc.core.components.grpc.client.GrpcConnectionConfig;
import com.zoho.onprem.fw.pc.core.components.multiapp.grpc.interceptor.MultiAppClientInterceptor;
import com.zoho.onprem.fw.pc.core.components.server.PCServerAPI;
import com.zoho.onprem.fw.pc.core.components.server.ServerEntity;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public abstract class AbstractAppNodeChannelManager<N extends PCDefaultAppNode> implements NodeChannelManager<N> {

    private static final Logger LOGGER = Logger.getLogger(AbstractAppNodeChannelManager.class.getName());

    private static final String CHANNEL_PREFIX = "pc_node_channel_";

    private static final PCCache<Long, MultiAppClientInterceptor> CLIENT_INTERCEPTOR_CACHE;

    static {
        // The configured value is multiplied by 60 before reaching the cache options, so the
        // default of 40 becomes 2400.
        int expireAfter = 60 * PCUtil.getConfig().getInt("multiapp.grpc.client.interceptor.cache.expiry.time",
            40);

        CacheOptions cacheOptions = CacheOptions.builder()
            .expireAfter(expireAfter)
            .build();
        CLIENT_INTERCEPTOR_CACHE = PCCacheFactory.getOrCreateInMemoryCache("GRPC_CLIENT_INTERCEPTOR_CACHE", cacheOptions);
    }

    /**
     * a channel name is a "CHANNEL_PREFIX" appended with nodeId.
     * e.g, For nodeId 1, "pc_node_channel_1" is returned.
     */
    @Nonnull
    public String getChannelName(@Nonnull Long nodeId) {
        return CHANNEL_PREFIX + nodeId;
    }

    @Nonnull
    public Long getNodeId(@Nonnull String channelName) {
        // Only the last underscore-separated segment is parsed, so this works for any prefix that
        // ends in an underscore. For example, "pc_node_channel_1" gives 1. A non-numeric last
        // segment makes Long.parseLong throw NumberFormatException.
        String[] parts = channelName.split("_");
        return Long.parseLong(parts[parts.length - 1]);
    }

    private GrpcChannel getOrCreateChannel(Long nodeId) {
        // The lambda builds the connection config for the channel named after the node id: it
        // finds the host, reuses or creates the interceptor, and combines them with the node's
        // gRPC entity.
        GrpcChannel grpcChannel = PCGrpcAPI.INSTANCE().getChannelManager().getOrCreateChannel(getChannelName(nodeId), () ->
            CodeBlockExecutor.getWithUncheckedException(() -> {
                N node;
                String host;
                try{
                    node = getEntityManager().getOrThrow(nodeId);
                    host = node.getHost();
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "[PC] Exception while retrieving from cache for grpc channel creation :: {0}", e);
                    node = getEntityManager().getOrThrow(() -> new Criteria(Column.getColumn("PCNode", "ID"), nodeId, QueryConstants.EQUAL));
                    // The lambda below needs an effectively final variable, and node is reassigned
                    // in this block.
                    final N nodeCopy = node;
                    ServerEntity serverEntity = PCServerAPI.getINSTANCE().getServerManager().getOrThrow(() ->
                            new Criteria(Column.getColumn("PCServerTable", "ID"), nodeCopy.getNodeConnDetails().getServerId(), QueryConstants.EQUAL));
                    host = serverEntity.getHost();
                }
                // A node's interceptor is created once, stored in the shared cache, and reused
                // until that entry expires.
                MultiAppClientInterceptor clientInterceptor = NullSafeExecutor.orElseGetSafely(CLIENT_INTERCEPTOR_CACHE.get(nodeId), () -> {
                    MultiAppClientInterceptor newInterceptor = createClientTokenInterceptor(nodeId);
                    CLIENT_INTERCEPTOR_CACHE.put(nodeId, newInterceptor);
                    return newInterceptor;
                });
                return GrpcConnectionConfig.createWithDefaultConfig(host, node.getGrpcEntity(), clientInterceptor);
            })
        );
        return grpcChannel;
    }

    private MultiAppClientInterceptor createClientTokenInterceptor(Long nodeId) {
        return new MultiAppClientInterceptor() {

            @Nonnull
            @Override
            protected PCDefaultAppNode getTargetNode() {
                // The node is fetched on every call rather than captured, so the interceptor reads
                // the node's current name and token.
                return CodeBlockExecutor.getWithUncheckedException(() -> getEntityManager().getOrThrow(nodeId));
            }

        };
    }

    @Override
    public final GrpcChannel get(Long nodeId) {
        return getOrCreateChannel(nodeId);
    }

    @Override
    public final List<GrpcChannel> getAll(Set<Long> nodeIds) {
        // The order of the result follows the set's iteration order, with one channel per id.
        return nodeIds.stream()
            .map(this::getOrCreateChannel)
            .collect(Collectors.toList());
    }

    @Override
    public final List<GrpcChannel> getAll() {
        return CodeBlockExecutor.getWithUncheckedException(() ->
            getEntityManager().getAll().stream()
                .map(node -> get(node.getId()))
                .collect(Collectors.toList())
        );
    }

    @Override
    public final List<GrpcChannel> getAll(@Nonnull Predicate<N> predicate) {
        return CodeBlockExecutor.getWithUncheckedException(() -> getEntityManager().getAll()
            .stream()
            .filter(predicate)
            .map(appNode -> get(appNode.getId()))
            .collect(Collectors.toList())
        );
    }

    @Override
    public final List<GrpcChannelProvider<Long>> getAllAppChannelProviders() {
        // Each provider looks up its channel inside the supplier lambda rather than when the list
        // is built.
        return CodeBlockExecutor.getWithUncheckedException(() -> getEntityManager().getAll().stream()
            .map(node -> GrpcChannelProvider.create(node.getId(), () -> get(node.getId())))
            .collect(Collectors.toList())
        );
    }

    @Nonnull
    protected abstract EntityManager<Long, N> getEntityManager();
}
