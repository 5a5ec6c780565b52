// Stand-in for the outside toolkit's gRPC server key (com.zoho.toolkit.grpc.commons.security.KeyCredential): a PEM
// certificate chain and its PEM private key (PKCS#8, encrypted under the password when one is given), served as TLS.
package com.zoho.toolkit.grpc.commons.security;

import io.grpc.ServerCredentials;
import io.grpc.TlsServerCredentials;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public final class KeyCredential {

    private final String alias;
    private final byte[] certificateChain;
    private final byte[] privateKey;
    private final char[] password;

    private KeyCredential(String alias, byte[] certificateChain, byte[] privateKey, char[] password) {
        this.alias = alias;
        this.certificateChain = certificateChain.clone();
        this.privateKey = privateKey.clone();
        this.password = password == null ? null : password.clone();
    }

    public static KeyCredential fromPEM(String alias, byte[] certificateChain, byte[] privateKey, char[] password) {
        return new KeyCredential(alias, certificateChain, privateKey, password);
    }

    public String alias() {
        return alias;
    }

    /** The TLS credentials of a server; a certificate or key that cannot be read throws. */
    public ServerCredentials serverCredentials() {
        try {
            return TlsServerCredentials.newBuilder().keyManager(new ByteArrayInputStream(certificateChain), new ByteArrayInputStream(privateKey),
                    password == null || password.length == 0 ? null : new String(password)).build();
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read the key credential " + alias, e);
        }
    }
}
