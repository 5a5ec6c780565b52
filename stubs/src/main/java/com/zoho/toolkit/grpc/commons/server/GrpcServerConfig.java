// Stand-in for the outside toolkit's gRPC server settings (com.zoho.toolkit.grpc.commons.server.GrpcServerConfig):
// the port read from a server's configuration, the services, the interceptors applied to every service, the TLS key.
package com.zoho.toolkit.grpc.commons.server;

import com.zoho.toolkit.conf.Config;
import com.zoho.toolkit.grpc.commons.security.KeyCredential;

import io.grpc.BindableService;
import io.grpc.ServerInterceptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public final class GrpcServerConfig {

    private final int port;
    private final List<BindableService> services;
    private final List<ServerInterceptor> globalServerInterceptors;
    private final KeyCredential keyCredential;
    private final Config config;

    private GrpcServerConfig(Builder builder) {
        this.config = builder.config;
        this.keyCredential = builder.keyCredential;
        this.port = builder.port;
        this.services = Collections.unmodifiableList(new ArrayList<>(builder.services));
        this.globalServerInterceptors = Collections.unmodifiableList(new ArrayList<>(builder.interceptors));
    }

    public static Builder builder() {
        return new Builder();
    }

    public int port() {
        return port;
    }

    public List<BindableService> services() {
        return services;
    }

    public List<ServerInterceptor> globalServerInterceptors() {
        return globalServerInterceptors;
    }

    /** The configuration the settings were read from (fromConfig), if any. */
    public Optional<Config> config() {
        return Optional.ofNullable(config);
    }

    /** The TLS key, or null for plaintext. */
    public KeyCredential keyCredential() {
        return keyCredential;
    }

    public static final class Builder {
        private int port = -1;
        private final List<BindableService> services = new ArrayList<>();
        private final List<ServerInterceptor> interceptors = new ArrayList<>();
        private KeyCredential keyCredential;
        private Config config;

        /**
         * Reads "port" (required) from the server's configuration, e.g. grpc_servers.default of grpc_config.json.
         */
        public Builder fromConfig(Config serverConfig) {
            this.port = serverConfig.getInt("port");
            this.config = serverConfig;
            return this;
        }

        public Builder addBindableServices(List<BindableService> bindableServices) {
            services.addAll(bindableServices);
            return this;
        }

        public Builder addBindableServices(BindableService... bindableServices) {
            services.addAll(Arrays.asList(bindableServices));
            return this;
        }

        public Builder addGlobalServerInterceptors(ServerInterceptor... serverInterceptors) {
            interceptors.addAll(Arrays.asList(serverInterceptors));
            return this;
        }

        public Builder keyCredential(KeyCredential keyCredential) {
            this.keyCredential = keyCredential;
            return this;
        }

        public GrpcServerConfig build() {
            if (port < 0 || port > 65535) {
                throw new IllegalArgumentException("gRPC server port is missing or out of range: " + port);
            }
            return new GrpcServerConfig(this);
        }
    }
}
