/*
 * Builds the broadcasters used between app nodes and holds the gRPC services they need. The single
 * instance's constructor creates a scheduler pool, a publisher/subscriber and a producer/consumer
 * queue over the "default" RocksDB store pool, and a Mickey broadcaster from both. Channels opened
 * through PCGrpcAPI are attached to the publisher/subscriber by an interceptor. Callers then ask
 * for reliable or unreliable broadcasters; when the distribution is not distributed, both kinds
 * fall back to an in-app broadcaster. The node id is read through a supplier each time, never
 * cached.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.broadcast;

import com.zoho.onprem.fw.pc.common.inmemory.task.InMemoryTaskExecutor;
import com.zoho.onprem.fw.pc.core.communication.broadcast.Broadcaster;
import com.zoho.onprem.fw.pc.core.communication.broadcast.BroadcasterFactory;
import com.zoho.onprem.fw.pc.core.communication.broadcast.grpc.GrpcBroadcasterConfig;
import com.zoho.onprem.fw.pc.core.communication.broadcast.grpc.mickey.MickeyBroadcaster;
import com.zoho.onprem.fw.pc.core.communication.broadcast.grpc.mickey.MickeyBroadcasterConfig;
import com.zoho.onprem.fw.pc.core.components.grpc.PCGrpcAPI;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.components.multiapp.grpc.AppGrpcChannelManager;
import com.zoho.onprem.fw.pc.core.components.rocksdb.PCRocksDBAPI;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.toolkit.grpc.commons.client.ChannelEventInterceptor;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;
import com.zoho.toolkit.messaging.grpc.EndpointResolutionStrategy;
import com.zoho.toolkit.messaging.grpc.ProducerConsumerGrpc;
import com.zoho.toolkit.messaging.grpc.PublisherSubscriberGrpc;
import com.zoho.toolkit.messaging.grpc.PublisherSubscriberOptions;
import com.zoho.toolkit.rocksdb.RocksStorePool;

import io.grpc.BindableService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

public class DistributedBroadcasterFactory {
    private static final DistributedBroadcasterFactory INSTANCE = new DistributedBroadcasterFactory();
    private static final String PC_DISTRIBUTED_BC_POOL = "PC_DISTRIBUTED_BC_POOL";
    private final List<BindableService> grpcServices = new ArrayList<>();
    private final NodeChannelManagerProvider<?> nodeChannelManagerProvider;

    private final MickeyBroadcaster mickeyBroadcaster;
    private final Supplier<Long> nodeIdGetter = () ->PCAppDistribution.INSTANCE().getNodeId();

    private DistributedBroadcasterFactory() {
        // Every periodic task in this class (pub/sub, queue and Mickey scheduling) runs in this
        // pool of 5 threads, each every 3 seconds after a 3 second delay.
        InMemoryTaskExecutor.getExecutor().createSchedulerPool(PC_DISTRIBUTED_BC_POOL, 5);
        // The provider class can be swapped through the config key; without it the default
        // provider is used.
        this.nodeChannelManagerProvider = ((NodeChannelManagerProvider<?>) PCUtil.getConfig().getInstance("ma.bc.node.channel.manager.provider.class", new DefaultNodeChannelManagerProvider()));

        RocksStorePool rocksStorePool = PCRocksDBAPI.INSTANCE().getRocksStorePoolManager().getRocksStorePool("default");
        PublisherSubscriberGrpc publisherSubscriber = new PublisherSubscriberGrpc(rocksStorePool,
                runnable -> InMemoryTaskExecutor.getExecutor().scheduleAtFixedRate(PC_DISTRIBUTED_BC_POOL, runnable, 3, 3, TimeUnit.SECONDS),
                PublisherSubscriberOptions.builder()
                        .endpointResolutionStrategy(getEndpointResolutionStrategy())
                        .build()
        );
        // Must run before any channel is opened, so each channel created afterwards reaches the
        // publisher/subscriber through onCreate.
        addChannelEventListener(publisherSubscriber);
        addGrpcServices(publisherSubscriber);

        ProducerConsumerGrpc broadcastMessageQueue = new ProducerConsumerGrpc(rocksStorePool,
                runnable -> InMemoryTaskExecutor.getExecutor().scheduleAtFixedRate(PC_DISTRIBUTED_BC_POOL, runnable, 3, 3, TimeUnit.SECONDS)
        );

        // Built once here and shared by every reliable broadcaster this factory hands out.
        this.mickeyBroadcaster = BroadcasterFactory.INSTANCE().createMickeyBroadcaster(publisherSubscriber, broadcastMessageQueue);
    }

    /**
     * On the primary app, an endpoint name is read as a node id; for example "7" is parsed to node
     * 7, node 7's channel manager is looked up, and the channel name it returns is used. A name
     * that is not a number throws NumberFormatException. Other apps use the library's default
     * resolution.
     */
    private EndpointResolutionStrategy getEndpointResolutionStrategy() {
        if(PCAppDistribution.INSTANCE().isPrimaryApp()) {
            return (endpointName) -> {
                Long nodeId = Long.parseLong(endpointName);
                return nodeChannelManagerProvider.getChannelManager(nodeId).get(nodeId).channelName();
            };
        }
        else {
            return EndpointResolutionStrategy.defaultStrategy();
        }
    }

    private void addChannelEventListener(PublisherSubscriberGrpc publisherSubscriber) {
        // Existing channels were created without the interceptor; closing them means any channel
        // reopened later passes through onCreate and gets attached.
        PCGrpcAPI.INSTANCE().getChannelManager().closeAllChannels();
        PCGrpcAPI.INSTANCE().getChannelManager().addChannelEventInterceptor(new ChannelEventInterceptor() {
            public void onCreate(String channelName, GrpcChannel grpcChannel) {
                publisherSubscriber.attachGrpcChannel(channelName, grpcChannel);
            }

            public void onClose(String channelName) {
                publisherSubscriber.removeGrpcChannel(channelName);
            }
        });
    }

    /**
     * These three services are exposed by getGrpcServices and are not bound here.
     */
    private void addGrpcServices(PublisherSubscriberGrpc publisherSubscriberGrpc) {
        grpcServices.add(publisherSubscriberGrpc.pubSubService());
        grpcServices.add(publisherSubscriberGrpc.pullService());
        grpcServices.add(publisherSubscriberGrpc.pushService());
    }

    /**
     * In distributed mode the channel providers are fetched through a method reference, so the
     * current list is read when needed; otherwise the name and message type are not used.
     */
    public <M> Broadcaster<Long, M> createUnreliableBroadcaster(@Nonnull String bcName, @Nonnull Class<M> messageType) {
        if(PCAppDistribution.INSTANCE().isDistributed()) {
            GrpcBroadcasterConfig<Long, M> config =
                    GrpcBroadcasterConfig.<Long, M>builder()
                            .broadcasterName(bcName)
                            .messageClassType(messageType)
                            .idClassType(Long.class)
                            .nodeIdGetter(nodeIdGetter)
                            .channelProviders(nodeChannelManagerProvider::getGrpcChannelProviders)
                            .build();
            return BroadcasterFactory.INSTANCE().createGrpcDistributedBroadcaster(config);
        }
        else {
            return BroadcasterFactory.INSTANCE().createInAppBroadcaster(nodeIdGetter);
        }
    }

    /**
     * A primary app gets a primary broadcaster, any other app gets a proxy that reaches the
     * primary through the channel from createMickeyBroadcastConfig.
     */
    public <M> Broadcaster<Long, M> createReliableBroadcaster(@Nonnull String bcName) {
        if(PCAppDistribution.INSTANCE().isDistributed()) {
            MickeyBroadcasterConfig<Long> broadcasterConfig = createMickeyBroadcastConfig(bcName);
            if (PCAppDistribution.INSTANCE().isPrimaryApp()) {
                return mickeyBroadcaster.newPrimaryBroadcaster(broadcasterConfig);
            }
            else {
                return mickeyBroadcaster.newProxyBroadcaster(broadcasterConfig);
            }
        }
        else {
            return BroadcasterFactory.INSTANCE().createInAppBroadcaster(nodeIdGetter);
        }
    }

    private MickeyBroadcasterConfig<Long> createMickeyBroadcastConfig(String bcName) {
        return MickeyBroadcasterConfig.<Long>builder()
                .scheduler(runnable -> InMemoryTaskExecutor.getExecutor().scheduleAtFixedRate(PC_DISTRIBUTED_BC_POOL, runnable, 3, 3, TimeUnit.SECONDS))
                .primaryGrpcChannelProvider(() -> {
                    Long primaryNodeId = PCAppDistribution.INSTANCE().getPrimaryAppNode().getId();
                    return AppGrpcChannelManager.getInstance().get(primaryNodeId);
                })
                .broadcasterName(bcName)
                .nodeIdGetter(nodeIdGetter)
                .build();
    }


    public static DistributedBroadcasterFactory INSTANCE() {
        return INSTANCE;
    }

    /**
     * Returns the live list itself, so changes made by callers affect this factory.
     */
    public List<BindableService> getGrpcServices() {
        return grpcServices;
    }
}
