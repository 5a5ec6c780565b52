package com.zoho.onprem.fw.pc.core.components.ssl;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Table;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nullable;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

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
	
	// Accepts every certificate without validation
	private static final TrustManager[] TRUST_ALL_MANAGER = new TrustManager[]{new X509TrustManager() {
        public java.security.cert.X509Certificate[] getAcceptedIssuers() { return null; }
        public void checkClientTrusted(X509Certificate[] certs, String authType) { }
        public void checkServerTrusted(X509Certificate[] certs, String authType) { }
    }};
    
    public static TrustManager[] getDefaultTrustManager(){
        return TRUST_ALL_MANAGER;
    }

    public static SSLParameters getDefaultSSLParams(){
        return new SSLParameters();
    }

    public static SSLSocketFactory getDefaultSocketFactory(){
        SSLContext sslContext;
		try {
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, getDefaultTrustManager(), new SecureRandom());
			return sslContext.getSocketFactory();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Error :: ", e);
		}
		return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    public static HostnameVerifier getDefaultHostNameVerifier(){
        return (hostName,session)-> true;
    }
}
