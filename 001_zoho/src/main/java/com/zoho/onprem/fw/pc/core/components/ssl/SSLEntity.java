/*
 * Holds one stored SSL keystore record: name, path, content, password and modification time. It
 * also offers static helpers that build default TLS parts: the platform trust managers, a socket
 * factory built on them, empty SSL parameters, and a hostname verifier that checks the peer
 * certificate's subject alternative names. The helpers share no state except the logger. Each one
 * logs a failure at WARNING and returns a fallback: null, the JVM's default factory, or false.
 */
package com.zoho.onprem.fw.pc.core.components.ssl;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Table;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nullable;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@Nullable
@SuperBuilder
@Table(name = "PCSSL")
public class SSLEntity implements Entity<Long>{

	private static final Logger LOGGER = Logger.getLogger(SSLEntity.class.getName());
	
	@Column(name = "ID", isIdentifier = true)
	@Getter(onMethod = @__(@Override))
    @Setter(value = AccessLevel.PROTECTED)
    Long id;
	
	@Column(name = "NAME")
	@Getter
    @Setter(value = AccessLevel.PROTECTED)
	private String name;
	
	@Column(name = "KEYSTORE_PATH")
	@Getter
    @Setter(value = AccessLevel.PROTECTED)
	private String keystorePath;
	
	@Column(name = "KEYSTORE_CONTENT")
	@Getter
    @Setter(value = AccessLevel.PROTECTED)
	private String keystoreContent;
	
	@Column(name = "KEYSTORE_PASS")
	@Getter
    @Setter(value = AccessLevel.PROTECTED)
	private String keystorePass;
	
	@Column(name = "MODIFIED_TIME")
	@Getter
    @Setter(value = AccessLevel.PROTECTED)
	private Long modifiedTime;
	
    
    public static TrustManager[] getDefaultTrustManager(){
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the JVM's default trust store.
            tmf.init((KeyStore) null);
            return tmf.getTrustManagers();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error :: ", e);
        }
        // On failure the caller gets null. getDefaultSocketFactory passes that null to
        // SSLContext.init, which then looks up the provider's default trust managers.
        return null;
    }

    public static SSLParameters getDefaultSSLParams(){
        // Returns a new, unconfigured SSLParameters on every call, so one caller's changes do not
        // reach another caller.
        return new SSLParameters();
    }

    public static SSLSocketFactory getDefaultSocketFactory(){
        SSLContext sslContext;
		try {
			sslContext = SSLContext.getInstance("TLS");
			// Null key managers leave the choice to the provider. Trust comes from
			// getDefaultTrustManager, and randomness from a new SecureRandom.
			sslContext.init(null, getDefaultTrustManager(), new SecureRandom());
			return sslContext.getSocketFactory();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Error :: ", e);
		}
		// Reached only after an exception; it falls back to the JVM's default SSL socket factory.
		return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    public static HostnameVerifier getDefaultHostNameVerifier(){
        // The verifier keeps no state; every call reads the session's peer certificate again.
        return (hostName,session)-> matchesPeerHost(hostName, session);
    }

    private static boolean matchesPeerHost(String hostName, SSLSession session){
        try {
            // The first peer certificate is the peer's own, and the rest of the chain is not used.
            X509Certificate cert = (X509Certificate) session.getPeerCertificates()[0];
            Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
            // With no hostname or no subject alternative names there is nothing to match, so the
            // host is rejected; the certificate's common name is never checked.
            if (hostName == null || altNames == null) {
                return false;
            }
            // Both sides are lower-cased with Locale.ROOT, so the match ignores case whatever the
            // default locale is.
            String host = hostName.toLowerCase(Locale.ROOT);
            for (List<?> entry : altNames) {
                Object type = entry.get(0);
                // Each SAN entry is a list of a type and a value. Type 2 is a DNS name and 7 an IP
                // address, and every other type is skipped.
                if (!Integer.valueOf(2).equals(type) && !Integer.valueOf(7).equals(type)) {
                    continue;
                }
                String name = String.valueOf(entry.get(1)).toLowerCase(Locale.ROOT);
                // *.example.com matches api.example.com: the host's part from its first dot on,
                // .example.com, equals the name without its asterisk. It covers one label only, so
                // a.b.example.com gives .b.example.com and fails. dot > 0 also rejects a host that
                // begins with a dot.
                if (name.startsWith("*.")) {
                    int dot = host.indexOf('.');
                    if (dot > 0 && host.substring(dot).equals(name.substring(1))) {
                        return true;
                    }
                } else if (host.equals(name)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any failure is logged and leads to rejection, such as an unverified peer, which
            // makes getPeerCertificates throw, or a certificate that is not X.509.
            LOGGER.log(Level.WARNING, "Error :: ", e);
        }
        return false;
    }
}
