/*
 * Decides whether this node hosts the primary cache or connects to it remotely. Hosting is
 * delegated to the parent factory; otherwise a "pc_centralised_cache" channel is obtained from
 * PCGrpcAPI and wrapped in a fail-safe cache manager. Subclasses can change the error predicate
 * and the channel reset rule.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.cache;

import com.zoho.onprem.fw.pc.core.cache.DefaultCacheManagerFactory;
import com.zoho.onprem.fw.pc.core.components.grpc.PCGrpcAPI;
import com.zoho.onprem.fw.pc.core.components.grpc.client.GrpcChannelManager;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.leaderservice.LeaderElectionAPI;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.toolkit.cache.CacheManager;
import com.zoho.toolkit.cache.remote.RemoteCacheManager;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;

import java.util.function.Predicate;

public class CacheManagerFactoryImpl extends DefaultCacheManagerFactory {
    @Override
    protected CacheManager createRemoteCacheManager() {
        // The primary is created on a cold start, on the cache node when leader election is off,
        // or on the leader when it is on.
        boolean createPrimaryCache = PCUtil.isColdStart() || (!PCAppDistribution.INSTANCE().isLeaderElectionEnabled() && PCAppDistribution.INSTANCE().isCacheNode()) || (PCAppDistribution.INSTANCE().isLeaderElectionEnabled() && LeaderElectionAPI.getINSTANCE().isCurrentNodeLeader(PCAppDistribution.INSTANCE().getNodeId(), 2L));
        if(createPrimaryCache) {
            return super.createRemoteCacheManager();
        } else {
            // Computed once here, so the supplier below always returns this fixed value.
            boolean canResetCacheChannel = canResetRemoteCacheChannel();
            GrpcChannelManager channelManager = PCGrpcAPI.INSTANCE().getChannelManager();
            GrpcChannel cacheNodeChannel = channelManager
                    .getOrCreateChannel("pc_centralised_cache", CacheGrpcUtil::createGrpcConnectionConfig, () -> { return canResetCacheChannel; });
            // Errors are judged by getCacheAvailablePredicate when the fail-safe wrapper handles
            // them.
            return FailSafeCacheManager.create(RemoteCacheManager.newCentralizedCacheManagerToPrimary(cacheNodeChannel), getCacheAvailablePredicate());
        }
    }

    /**
     * Overridable; the predicate is evaluated per error and is true only when no leadership
     * transition is in progress.
     */
    protected Predicate<Exception> getCacheAvailablePredicate() {
        return (e) -> !LeaderElectionAPI.getINSTANCE().isInTransition();
    }

    /**
     * A channel reset is allowed only when leader election is disabled.
     */
    protected boolean canResetRemoteCacheChannel() {
        boolean isLeaderElection = PCAppDistribution.INSTANCE().isLeaderElectionEnabled();
        return !isLeaderElection;
    }
}
