// Stand-in for the outside toolkit's gRPC channel settings (com.zoho.toolkit.grpc.commons.client.GrpcChannelConfig):
// the target host and port and the interceptors applied to every call.
package com.zoho.toolkit.grpc.commons.client;

import com.zoho.toolkit.grpc.commons.security.TrustCredential;

import io.grpc.ClientInterceptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class GrpcChannelConfig {

    private final String hostAddress;
    private final int port;
    private final List<ClientInterceptor> globalClientInterceptors;
    private final TrustCredential trustCredential;

    private GrpcChannelConfig(Builder builder) {
        this.trustCredential = builder.trustCredential;
        this.hostAddress = builder.hostAddress;
        this.port = builder.port;
        this.globalClientInterceptors = Collections.unmodifiableList(new ArrayList<>(builder.interceptors));
    }

    public static Builder builder() {
        return new Builder();
    }

    public String hostAddress() {
        return hostAddress;
    }

    public int port() {
        return port;
    }

    public List<ClientInterceptor> globalClientInterceptors() {
        return globalClientInterceptors;
    }

    /** The trusted certificate of a TLS channel, or null for plaintext. */
    public TrustCredential trustCredential() {
        return trustCredential;
    }

    public static final class Builder {
        private String hostAddress;
        private int port = -1;
        private final List<ClientInterceptor> interceptors = new ArrayList<>();
        private TrustCredential trustCredential;

        public Builder hostAddress(String hostAddress) {
            this.hostAddress = hostAddress;
            return this;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        /**
         * Replaces the interceptors added so far.
         */
        public Builder globalClientInterceptors(List<? extends ClientInterceptor> clientInterceptors) {
            interceptors.clear();
            interceptors.addAll(clientInterceptors);
            return this;
        }

        public Builder addGlobalClientInterceptors(ClientInterceptor clientInterceptor) {
            interceptors.add(clientInterceptor);
            return this;
        }

        public Builder trustCredential(TrustCredential trustCredential) {
            this.trustCredential = trustCredential;
            return this;
        }

        public GrpcChannelConfig build() {
            Objects.requireNonNull(hostAddress, "hostAddress");
            if (port < 1 || port > 65535) {
                throw new IllegalArgumentException("gRPC channel port is missing or out of range: " + port);
            }
            return new GrpcChannelConfig(this);
        }
    }
}
