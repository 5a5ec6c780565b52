/*
 * Health-check view of one toolkit gRPC channel. It reports reachability by sending a ping RPC
 * over the channel, and it can rebuild the channel's config when a ping fails. The monitor records
 * its last verdict through setActiveStatus. Each time ping finds the channel inactive, it reads
 * the reset supplier to decide whether to reconfigure the channel from a fresh config and check
 * once more.
 */
package com.zoho.onprem.fw.pc.core.components.grpc.client;

import com.zoho.onprem.fw.pc.common.component.task.monitor.ActiveStatus;
import com.zoho.onprem.fw.pc.common.component.task.monitor.HealthCheckable;
import com.zoho.onprem.fw.pc.core.components.grpc.server.service.io.GrpcHealthServiceGrpc;
import com.zoho.onprem.fw.pc.core.components.grpc.server.service.io.PingRequest;
import com.zoho.onprem.fw.pc.core.components.grpc.server.service.io.PingResponse;
import com.zoho.onprem.fw.pc.core.components.grpc.util.GrpcUtil;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;

import io.grpc.ConnectivityState;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

public class HCGrpcChannel implements HealthCheckable {
    private static final int DEFAULT_PING_TIMEOUT_IN_SECS = 5;

    private final GrpcChannel grpcChannel;
    private final Supplier<GrpcConnectionConfig> configCreator;
    private final Supplier<Boolean> resetFlagSupplier;

    /**
     * Starts as ACTIVE unless the four-argument factory supplies another status. After that, only
     * setActiveStatus changes it.
     */
    private ActiveStatus activeStatus = ActiveStatus.ACTIVE;

    @Override
    public boolean isEnabled() {
        return Boolean.TRUE;
    }

    @Override
    public boolean ping() {
        if(isActive()) {
            return true;
        }
        // The supplier is read on every failed check. When it returns true, the old config is
        // thrown away, a new one is built, and the channel is checked again. Example: a
        // TRANSIENT_FAILURE channel whose ping fails gets one reconfigure and one more check; if
        // the supplier returns false, the method returns false at once.
        if(this.resetFlagSupplier.get()) {
            this.grpcChannel.reconfigure(oldGrpcConfig -> this.configCreator.get().getGrpcChannelConfig());
            return this.isActive();
        }
        return false;
    }

    private boolean isActive() {
        ConnectivityState connectivityState = this.getGrpcChannel().currentConnectivityState();
        // IDLE and READY channels are pinged directly. In gRPC, an RPC on an IDLE channel starts a
        // connection.
        if (connectivityState == ConnectivityState.IDLE || connectivityState == ConnectivityState.READY) {
            // A ping that yields no value counts as inactive.
            return NullSafeExecutor.getOrDefault(CodeBlockExecutor.executeSilently(this::pingRequest), false);
        } else if (connectivityState == ConnectivityState.TRANSIENT_FAILURE) {
            // resetConnectBackoff makes the channel retry its connection now instead of waiting
            // out the backoff delay, which gives the next ping a chance to succeed.
            this.grpcChannel.channel().resetConnectBackoff();
            return NullSafeExecutor.getOrDefault(CodeBlockExecutor.executeSilently(this::pingRequest), false);
        }
        // CONNECTING and SHUTDOWN return false without sending a ping.
        return false;
    }

    private boolean pingRequest() {
        PingRequest pingRequest = PingRequest.getDefaultInstance();
        // Blocking call limited by grpc.ping.timeout.seconds, which is 5 seconds when unset.
        PingResponse response = this.grpcChannel.newStub(GrpcHealthServiceGrpc::newBlockingStub)
                .withDeadlineAfter(PCUtil.getConfig().getInt("grpc.ping.timeout.seconds", DEFAULT_PING_TIMEOUT_IN_SECS), TimeUnit.SECONDS)
                .ping(pingRequest);
        // The response must carry a status entry, or getRespBodyOrThrow throws. The packed value
        // is unpacked as a Boolean.
        return GrpcUtil.unpackAny(response.getRespBodyOrThrow("status"), Boolean.class);
    }

    @Override
    @Nonnull
    public Long getId() {
        // Every instance reports the same id, -1.
        return -1L;
    }

    public GrpcChannel getGrpcChannel() {
        return grpcChannel;
    }

    public Supplier<GrpcConnectionConfig> getConfigCreator() {
        return configCreator;
    }

    public Supplier<Boolean> getResetFlagSupplier() {
        return resetFlagSupplier;
    }

    @Override
    public ActiveStatus getActiveStatus() {
        return activeStatus;
    }

    private HCGrpcChannel(GrpcChannel grpcChannel, Supplier<GrpcConnectionConfig> configCreator, Supplier<Boolean> resetFlagSupplier) {
        this.grpcChannel = grpcChannel;
        this.configCreator = configCreator;
        this.resetFlagSupplier = resetFlagSupplier;
    }

    static HCGrpcChannel create(GrpcChannel grpcChannel, Supplier<GrpcConnectionConfig> configCreator, Supplier<Boolean> resetFlagSupplier) {
        return new HCGrpcChannel(grpcChannel, configCreator, resetFlagSupplier);
    }

    private HCGrpcChannel(GrpcChannel grpcChannel, Supplier<GrpcConnectionConfig> configCreator, Supplier<Boolean> resetFlagSupplier, ActiveStatus activeStatus) {
        this.grpcChannel = grpcChannel;
        this.configCreator = configCreator;
        this.resetFlagSupplier = resetFlagSupplier;
        this.activeStatus = activeStatus;
    }

    /**
     * Works like the three-argument factory, but starts with the given status instead of ACTIVE.
     */
    static HCGrpcChannel create(GrpcChannel grpcChannel, Supplier<GrpcConnectionConfig> configCreator, Supplier<Boolean> resetFlagSupplier, ActiveStatus activeStatus) {
        return new HCGrpcChannel(grpcChannel, configCreator, resetFlagSupplier, activeStatus);
    }
    public void setActiveStatus(ActiveStatus activeStatus) {
        this.activeStatus = activeStatus;
    }
}
