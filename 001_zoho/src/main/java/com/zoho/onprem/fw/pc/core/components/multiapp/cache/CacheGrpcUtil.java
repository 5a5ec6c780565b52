/*
 * Builds the gRPC connection to the centralised cache node. The cache node is the app node whose
 * APP_ROLE is PARENT; its server id gives the host, and a client interceptor targets that node.
 * reconfigureCacheChannel rebuilds this config and applies it to the existing
 * "pc_centralised_cache" channel, so a new parent node or host is used. Lookup failures are
 * rethrown as unchecked exceptions.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.cache;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.zoho.onprem.fw.entity.ROEntityManager;
import com.zoho.onprem.fw.pc.core.components.general.config.PCDefaultAppNode;
import com.zoho.onprem.fw.pc.core.components.grpc.PCGrpcAPI;
import com.zoho.onprem.fw.pc.core.components.grpc.client.GrpcConnectionConfig;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeDetails;
import com.zoho.onprem.fw.pc.core.components.multiapp.grpc.interceptor.MultiAppClientInterceptor;
import com.zoho.onprem.fw.pc.core.components.server.ServerEntity;
import com.zoho.onprem.fw.pc.core.entity.PCEntityManagerFactory;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;

import javax.annotation.Nonnull;

final class CacheGrpcUtil {
    private static final ROEntityManager<Long, PCAppNode> entityManager = PCEntityManagerFactory.createNonCacheableROEntityManager(PCAppNode.class);
    private static final ROEntityManager<Long, ServerEntity> serverEntityManager = PCEntityManagerFactory.createNonCacheableROEntityManager(ServerEntity.class);

    /**
     * The interceptor captures the node read at this call, so a later change of parent node needs
     * a new config, as reconfigureCacheChannel builds.
     */
    static GrpcConnectionConfig createGrpcConnectionConfig() {
        PCAppNode cacheNode = getCacheNode();
        MultiAppClientInterceptor clientTokenInterceptor = new MultiAppClientInterceptor() {
            @Nonnull
            protected PCDefaultAppNode getTargetNode() {
                return cacheNode;
            }
        };
        Long serveId = cacheNode.getNodeConnDetails().getServerId();
        String hostName = getHostName(serveId);
        return GrpcConnectionConfig.createWithDefaultConfig(hostName, cacheNode.getGrpcEntity(), clientTokenInterceptor);
    }

    static void reconfigureCacheChannel() {
        // Reuses the channel that CacheManagerFactoryImpl creates under the same name.
        GrpcChannel channel = PCGrpcAPI.INSTANCE().getChannelManager().getChannel("pc_centralised_cache");
        // The current channel config is ignored; a fresh one is built from the database every
        // time.
        channel.reconfigure(channelConfig -> CacheGrpcUtil.createGrpcConnectionConfig().getGrpcChannelConfig());
    }

    private static String getHostName(Long serverId) {
        return CodeBlockExecutor.getWithUncheckedException(() -> serverEntityManager.getOrThrow(serverId)).getHost();
    }

    private static PCAppNode getCacheNode() {
        // If no node has the PARENT role, a RuntimeException is thrown with no message.
        return CodeBlockExecutor.getWithUncheckedException(() ->
                entityManager
                        .get(() -> new Criteria(new Column("PCAppServerNodeDetails", "APP_ROLE"), PCAppNodeDetails.AppRole.PARENT.getType(), QueryConstants.EQUAL)) //no i18n
                        .orElseThrow(RuntimeException::new)
        );
    }

    private CacheGrpcUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
