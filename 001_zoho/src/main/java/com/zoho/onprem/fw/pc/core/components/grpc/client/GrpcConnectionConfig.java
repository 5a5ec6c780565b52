/*
 * Builds the toolkit channel configuration for one host and wraps it in a holder that the channel
 * manager reads when it creates or reconfigures a channel. The default recipe sets host and port,
 * adds the token interceptor when allowed, and then attaches a trust credential from a PEM file in
 * the configuration folder when SSL mode is on. That credential's verifier replaces the endpoint
 * identification algorithm on the connection's SSL parameters and then hands the chain check to
 * the default trust manager.
 */
package com.zoho.onprem.fw.pc.core.components.grpc.client;

import com.zoho.onprem.fw.pc.core.components.general.config.entity.GrpcEntity;
import com.zoho.onprem.fw.pc.core.components.grpc.interceptor.DefaultClientTokenInterceptor;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.toolkit.grpc.commons.client.GrpcChannelConfig;
import com.zoho.toolkit.grpc.commons.security.TrustCredential;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedTrustManager;

public class GrpcConnectionConfig {
    private static final Logger LOGGER = Logger.getLogger(GrpcConnectionConfig.class.getName());
    private final GrpcChannelConfig grpcChannelConfig;

    /**
     * The port comes from the entity, not from the host name. tokenInterceptor may be null, and
     * then no interceptor is added.
     */
    public static GrpcConnectionConfig createWithDefaultConfig(@Nonnull String hostName, @Nonnull GrpcEntity grpcConnEntity, @Nullable DefaultClientTokenInterceptor tokenInterceptor) {
        final GrpcChannelConfig.Builder configBuilder = GrpcChannelConfig.builder();
        configBuilder.hostAddress(hostName);
        configBuilder.port(grpcConnEntity.getGrpcPort());

        // All three must hold: an interceptor is given, the use.grpc.interceptors setting (default
        // true) is on, and the entity asks for interceptors.
        if (Objects.nonNull(tokenInterceptor) && PCUtil.getConfig().getBoolean("use.grpc.interceptors", true) && grpcConnEntity.getUseInterceptor()) {
            configBuilder.addGlobalClientInterceptors(tokenInterceptor);
        }
        // Runs after the interceptor step and before build, so the trust credential is part of the
        // built config.
        addSSLCertificate(configBuilder);
        return GrpcConnectionConfig.create(configBuilder.build());
    }

    private static void addSSLCertificate(GrpcChannelConfig.Builder builder) {
        // Skipped during a cold start, and also unless pc.grpc.ssl.mode is set (default false). In
        // those cases the builder gets no trust credential.
        if(!PCUtil.isColdStart() && PCUtil.getConfig().getBoolean("pc.grpc.ssl.mode", false)) {
            CodeBlockExecutor.runAsUnchecked(() -> {
                LOGGER.log(Level.INFO, "[PCSSL] Setting up ssl client for grpc connection");
                Path certificatePath = PCUtil.getPCConfPath().resolve("certificate.pem");
                // Files.readAllBytes throws IOException when certificate.pem is missing or
                // unreadable. The block runs through runAsUnchecked, which lets it throw that
                // checked exception.
                TrustCredential trustCredential = TrustCredential.fromPEM("opefw_client_alias", Files.readAllBytes(certificatePath));
                TrustCredential.Verifier verifier = getSkipHostNameVerifier();
                trustCredential.setVerifier(verifier);
                builder.trustCredential(trustCredential);
            });
        }
    }

    /**
     * Each call returns a new anonymous verifier, and its server and client checks are built the
     * same way.
     */
    private static TrustCredential.Verifier getSkipHostNameVerifier() {
        return new TrustCredential.Verifier() {
            @Override
            public void checkServerTrusted(X509ExtendedTrustManager defaultTrustManager, X509Certificate[] chain, String authType, SSLEngine sslEngine, Socket socket) throws CertificateException {
                String endpointIdentificationAlgorithm = "";
                // Prefers the engine, then the socket, and falls back to the two-argument check
                // when neither is given. Each path writes the changed parameters back before
                // delegating, so the trust manager sees them.
                if (Objects.nonNull(sslEngine)) {
                    SSLParameters sslParams = sslEngine.getSSLParameters();
                    sslParams.setEndpointIdentificationAlgorithm(endpointIdentificationAlgorithm);
                    sslEngine.setSSLParameters(sslParams);
                    defaultTrustManager.checkServerTrusted(chain, authType, sslEngine);
                } else if (Objects.nonNull(socket)) {
                    // The socket is cast to SSLSocket, so a socket of another type here raises
                    // ClassCastException.
                    SSLSocket sslSocket = (SSLSocket) socket;
                    SSLParameters sslParams = sslSocket.getSSLParameters();
                    sslParams.setEndpointIdentificationAlgorithm(endpointIdentificationAlgorithm);
                    sslSocket.setSSLParameters(sslParams);
                    defaultTrustManager.checkServerTrusted(chain, authType, sslSocket);
                } else {
                    defaultTrustManager.checkServerTrusted(chain, authType);
                }
            }

            @Override
            public void checkClientTrusted(X509ExtendedTrustManager defaultTrustManager, X509Certificate[] chain, String authType, SSLEngine sslEngine, Socket socket) throws CertificateException {
                String endpointIdentificationAlgorithm = "";
                if (Objects.nonNull(sslEngine)) {
                    SSLParameters sslParams = sslEngine.getSSLParameters();
                    sslParams.setEndpointIdentificationAlgorithm(endpointIdentificationAlgorithm);
                    sslEngine.setSSLParameters(sslParams);
                    defaultTrustManager.checkClientTrusted(chain, authType, sslEngine);
                } else if (Objects.nonNull(socket)) {
                    SSLSocket sslSocket = (SSLSocket) socket;
                    SSLParameters sslParams = sslSocket.getSSLParameters();
                    sslParams.setEndpointIdentificationAlgorithm(endpointIdentificationAlgorithm);
                    sslSocket.setSSLParameters(sslParams);
                    defaultTrustManager.checkClientTrusted(chain, authType, sslSocket);
                } else {
                    defaultTrustManager.checkClientTrusted(chain, authType);
                }
            }

            @Override
            public String toString() {
                // Gives the verifier a fixed, readable name when it is printed.
                return "SkipHostNameVerifier";
            }
        };
    }

    public GrpcChannelConfig getGrpcChannelConfig() {
        return grpcChannelConfig;
    }

    private GrpcConnectionConfig(GrpcChannelConfig grpcChannelConfig) {
        this.grpcChannelConfig = grpcChannelConfig;
    }

    /**
     * The only way to build an instance, since the constructor is private. The given config is
     * stored as passed.
     */
    public static GrpcConnectionConfig create(GrpcChannelConfig grpcChannelConfig) {
        return new GrpcConnectionConfig(grpcChannelConfig);
    }
}
