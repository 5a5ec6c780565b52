// Stand-in for the outside toolkit's gRPC client trust (com.zoho.toolkit.grpc.commons.security.TrustCredential): the
// PEM certificate a channel trusts, and an optional verifier that makes the trust decision with the default trust
// manager of that certificate in hand.
package com.zoho.toolkit.grpc.commons.security;

import io.grpc.ChannelCredentials;
import io.grpc.TlsChannelCredentials;

import java.io.ByteArrayInputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

public final class TrustCredential {

    public interface Verifier {

        void checkServerTrusted(X509ExtendedTrustManager defaultTrustManager, X509Certificate[] chain, String authType, SSLEngine sslEngine,
                                Socket socket) throws CertificateException;

        void checkClientTrusted(X509ExtendedTrustManager defaultTrustManager, X509Certificate[] chain, String authType, SSLEngine sslEngine,
                                Socket socket) throws CertificateException;
    }

    private final String alias;
    private final X509ExtendedTrustManager trustManager;
    private Verifier verifier;

    private TrustCredential(String alias, X509ExtendedTrustManager trustManager) {
        this.alias = alias;
        this.trustManager = trustManager;
    }

    /** A certificate that cannot be read throws IllegalArgumentException. */
    public static TrustCredential fromPEM(String alias, byte[] certificate) {
        try {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(null, null);
            store.setCertificateEntry(alias, CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificate)));
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(store);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509ExtendedTrustManager) {
                    return new TrustCredential(alias, (X509ExtendedTrustManager) manager);
                }
            }
            throw new IllegalStateException("No X.509 trust manager");
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to read the trusted certificate " + alias, e);
        }
    }

    public void setVerifier(Verifier verifier) {
        this.verifier = verifier;
    }

    /** The TLS credentials of a channel. */
    public ChannelCredentials channelCredentials() {
        X509ExtendedTrustManager manager = verifier == null ? trustManager : new X509ExtendedTrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
                verifier.checkClientTrusted(trustManager, chain, authType, null, socket);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
                verifier.checkServerTrusted(trustManager, chain, authType, null, socket);
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
                verifier.checkClientTrusted(trustManager, chain, authType, engine, null);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
                verifier.checkServerTrusted(trustManager, chain, authType, engine, null);
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                verifier.checkClientTrusted(trustManager, chain, authType, null, null);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                verifier.checkServerTrusted(trustManager, chain, authType, null, null);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return trustManager.getAcceptedIssuers();
            }
        };
        return TlsChannelCredentials.newBuilder().trustManager(manager).build();
    }
}
