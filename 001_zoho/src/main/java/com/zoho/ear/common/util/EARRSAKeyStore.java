/*
 * Describes an RSA keystore by key id, owner, password, keystore type and a JSON object of Base64
 * certificates stored under keys "crt-1", "crt-2" and so on. Instances come only from Builder
 * through newBuilder(keyId). The keystore file itself is attached later as Base64 text with
 * setKeyStoreFile, and writeKeyStoreToOutputStream decodes it back to raw bytes.
 */
package com.zoho.ear.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.json.JSONObject;

public class EARRSAKeyStore {

	public enum Type {

	    /**
	     * The PKCS12 keystore type 
	     */
	    PKCS12;
	}


	private final long keyId;
	private final String owner;
	private JSONObject certificate;
	private String password;
	private String base64KeyStoreFile;
	private Type type;
	
	/**
	 * The certificate JSONObject is the builder's own object, not a copy, so certificates added
	 * through the same builder after build() also show up here.
	 */
	private EARRSAKeyStore(Builder builder) {
		this.keyId = builder.keyId;
		this.owner = builder.owner;
		this.certificate = builder.certificate;
		this.password = builder.password;
		this.type = builder.type;
	}
	
	
	public long getKeyId() {
		return keyId;
	}
	public String getOwner() {
		return owner;
	}
	public JSONObject getCertificatesAsJSON() {
		return certificate;
	}
	public String getPassword() {
		return password;
	}
	public boolean hasOwner() {
		return owner != null && !owner.isEmpty();
	}
	public boolean hasPassword() {
		return password != null && !password.isEmpty();
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public boolean hasCertificates() {
		// Never null, because the builder always creates the object; this is true as soon as any
		// "crt-N" entry has been added.
		return certificate.length() != 0;
	}
	
	public void setKeyStoreFile(String base64KeyStoreFile) {
		this.base64KeyStoreFile=base64KeyStoreFile;
	}
	
	public String getBase64encodedKeyStore() {
		return this.base64KeyStoreFile;
	}
	
	public void writeKeyStoreToOutputStream(OutputStream out) throws IOException {
		// setKeyStoreFile must have been called first, because the builder does not set this
		// field; the Base64 decoder throws IllegalArgumentException on malformed text.
		out.write(Base64.getDecoder().decode(this.base64KeyStoreFile));
	}
	
	public void addPublicKeyCertificate(String publicKeyCert) {
		// Overwrites any existing "crt-1" entry, which is the first certificate added by the
		// builder, instead of appending a new one.
		this.certificate.put("crt-1", publicKeyCert);
	}
	
	public String getPublicKeyCertificate () {
		// JSONObject.getString throws JSONException when "crt-1" is absent, for example when no
		// certificate was ever added.
		return this.certificate.getString("crt-1");
	}
	
	public Type getType() {
		return type;
	}
	
	public static Builder newBuilder(long keyId) {
		return new Builder(keyId);
	}
	
	public static class Builder {
		private long keyId;
		private String owner;
		private JSONObject certificate = new JSONObject();
		private String password;
		/**
		 * Numbers the next certificate key; after two addCertificate calls the keys are "crt-1"
		 * and "crt-2", and the counter is 3.
		 */
		private int certificateSequenceNumber = 1;
		private Type type;
	
		private Builder(long keyId) {
			this.keyId = keyId;
		}
	
		public Builder owner(String owner) {
			this.owner = owner;
			return this;
		}
	
		public Builder addCertificate(String base64Cert) {
			this.certificate.put("crt-" + certificateSequenceNumber,base64Cert);
			certificateSequenceNumber++;
			return this;
		}
	
		/**
		 * Parses the stream as X.509 and stores its DER encoding as Base64, so a PEM or DER input
		 * both end up in the same form; the stream is closed by encodeCert.
		 */
		public Builder addCertificate(InputStream certStream) throws CertificateException, IOException {
			this.certificate.put("crt-" + certificateSequenceNumber,encodeCert(certStream));
			certificateSequenceNumber++;
			return this;
		}
	
		public Builder password(String password) {
			this.password = password;
			return this;
		}
	
		public Builder type(Type type) {
			this.type = type;
			return this;
		}
	
		public EARRSAKeyStore build() {
			return new EARRSAKeyStore(this);
		}
	
		private static String encodeCert(InputStream inStream) throws CertificateException, IOException {
			// try-with-resources closes the caller's stream even when parsing throws
			// CertificateException.
			try (InputStream is = inStream) {
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				X509Certificate cert = (X509Certificate) cf.generateCertificate(is);
				byte[] encoded = cert.getEncoded();
				return Base64.getEncoder().encodeToString(encoded);
			}
		}
	}
}
