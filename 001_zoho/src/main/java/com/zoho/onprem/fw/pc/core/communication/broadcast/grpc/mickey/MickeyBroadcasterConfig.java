/*
 * Immutable broadcaster settings that extend the gRPC base config with a scheduler function and a
 * supplier of the channel to the primary node. It uses a self-typed builder: the abstract builder
 * returns self() so chained calls keep the concrete builder type, and the private implementation's
 * build passes itself to the protected constructor, which copies the fields. Nulls are rejected in
 * each setter and again in the constructor, so a build that never set either field throws
 * NullPointerException.
 */
package com.zoho.onprem.fw.pc.core.communication.broadcast.grpc.mickey;

import com.zoho.onprem.fw.pc.core.communication.broadcast.grpc.GrpcBroadcasterBaseConfig;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;

import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.NonNull;

@SuppressWarnings({"squid:CallToDeprecatedMethod", "squid:S4275", "squid:S5164", "squid:S112"})
public class MickeyBroadcasterConfig<ID extends Number> extends GrpcBroadcasterBaseConfig<ID> {

    // Takes a task and returns the future of its scheduled run; the broadcasters hand it to
    // autoConsume.
    @NonNull
    private final Function<Runnable, ScheduledFuture<?>> scheduler;

    // Called each time a channel is needed rather than once at construction.
    @NonNull
    private final Supplier<GrpcChannel> primaryGrpcChannelProvider;

    protected MickeyBroadcasterConfig(MickeyBroadcasterConfigBuilder<ID, ?, ?> b) {
        super(b);
        this.scheduler = b.scheduler;
        // This check catches a scheduler that was never set, since the setter already refuses
        // null.
        Objects.requireNonNull(this.scheduler, "scheduler is marked non-null but is null");
        this.primaryGrpcChannelProvider = b.primaryGrpcChannelProvider;
        Objects.requireNonNull(this.primaryGrpcChannelProvider, "primaryGrpcChannelProvider is marked non-null but is null");
    }

    public static <ID extends Number> MickeyBroadcasterConfigBuilder<ID, ?, ?> builder() {
        return new MickeyBroadcasterConfig.MickeyBroadcasterConfigBuilderImpl<>();
    }

    @NonNull
    public Function<Runnable, ScheduledFuture<?>> getScheduler() {
        return this.scheduler;
    }

    @NonNull
    public Supplier<GrpcChannel> getPrimaryGrpcChannelProvider() {
        return this.primaryGrpcChannelProvider;
    }


    // C is the config type being built and B the concrete builder, so subclasses can add setters
    // without breaking chained calls.
    public abstract static class MickeyBroadcasterConfigBuilder<ID extends Number, C extends MickeyBroadcasterConfig<ID>, B extends MickeyBroadcasterConfigBuilder<ID, C, B>> extends GrpcBroadcasterBaseConfig.GrpcBroadcasterBaseConfigBuilder<ID, C, B> {
        private Function<Runnable, ScheduledFuture<?>> scheduler;
        private Supplier<GrpcChannel> primaryGrpcChannelProvider;

        public MickeyBroadcasterConfigBuilder() {
        }

        @Override
        protected abstract B self();

        @Override
        public abstract C build();

        public B scheduler(@NonNull Function<Runnable, ScheduledFuture<?>> scheduler) {
            Objects.requireNonNull(scheduler, "scheduler is marked non-null but is null");
            this.scheduler = scheduler;
            return self();
        }

        public B primaryGrpcChannelProvider(@NonNull Supplier<GrpcChannel> primaryGrpcChannelProvider) {
            Objects.requireNonNull(primaryGrpcChannelProvider, "primaryGrpcChannelProvider is marked non-null but is null");
            this.primaryGrpcChannelProvider = primaryGrpcChannelProvider;
            return self();
        }

        /**
         * Includes the parent builder's text through super.toString.
         */
        public String toString() {
            return "MickeyBroadcasterConfig.MickeyBroadcasterConfigBuilder(super=" + super.toString() + ", scheduler=" + this.scheduler + ", primaryGrpcChannelProvider=" + this.primaryGrpcChannelProvider + ")";
        }
    }

    private static final class MickeyBroadcasterConfigBuilderImpl<ID extends Number> extends MickeyBroadcasterConfigBuilder<ID, MickeyBroadcasterConfig<ID>, MickeyBroadcasterConfig.MickeyBroadcasterConfigBuilderImpl<ID>> {
        private MickeyBroadcasterConfigBuilderImpl() {
        }

        protected MickeyBroadcasterConfig.MickeyBroadcasterConfigBuilderImpl<ID> self() {
            return this;
        }

        public MickeyBroadcasterConfig<ID> build() {
            return new MickeyBroadcasterConfig<>(this);
        }
    }
}
