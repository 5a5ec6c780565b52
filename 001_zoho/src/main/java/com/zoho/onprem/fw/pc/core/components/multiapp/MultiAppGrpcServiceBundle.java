/*
 * Collects the gRPC services a multi-app node exposes: broadcast, request dispatch, upgrade, the
 * message queue's pull and push services, and whatever the distributed broadcaster factory
 * supplies. A new list is built on each call, and each call also creates new instances of the
 * first three services.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp;

import com.zoho.onprem.fw.pc.core.communication.broadcast.grpc.GrpcBroadcastService;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.GrpcRequestDispatcherService;
import com.zoho.onprem.fw.pc.core.communication.mqueue.MickeyProducerConsumerManager;
import com.zoho.onprem.fw.pc.core.components.grpc.GrpcServiceBundle;
import com.zoho.onprem.fw.pc.core.components.multiapp.broadcast.DistributedBroadcasterFactory;
import com.zoho.onprem.fw.update.installer.grpc.impl.PCDefaultUpgradeService;

import io.grpc.BindableService;

import java.util.ArrayList;
import java.util.List;

public class MultiAppGrpcServiceBundle implements GrpcServiceBundle {

    @Override
    public List<BindableService> getServices() {
        List<BindableService> bundle = new ArrayList<>();
        bundle.add(new GrpcBroadcastService());
        bundle.add(new GrpcRequestDispatcherService());
        bundle.add(new PCDefaultUpgradeService());
        // Both queue services come from the producer-consumer the manager holds at call time; each
        // is looked up separately.
        bundle.add(MickeyProducerConsumerManager.getInstance().getProducerConsumer().pullService());
        bundle.add(MickeyProducerConsumerManager.getInstance().getProducerConsumer().pushService());
        // Appended last, so the factory's services follow the fixed ones in the returned list.
        bundle.addAll(DistributedBroadcasterFactory.INSTANCE().getGrpcServices());
        return bundle;
    }
}
