package com.zoho.ear.common.util;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Self-signed X.509 certificates (DER bytes) for the key pairs of the key stores, valid for one
 * year from now, with CN=commonName as subject and issuer.
 */
public class CertificateUtil {

	private static final long VALIDITY_MILLIS = 365L * 24 * 60 * 60 * 1000;

	public static byte[] generateCertificate(String commonName, PublicKey publicKey, PrivateKey privateKey) throws Exception {
		return generateECCertificate(commonName, publicKey, privateKey, "SHA256withRSA");
	}

	public static byte[] generateECCertificate(String commonName, PublicKey publicKey, PrivateKey privateKey, String signAlgorithm) throws Exception {
		X500Name name = new X500Name("CN=" + commonName);
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, new BigInteger(64, new SecureRandom()),
				new Date(now), new Date(now + VALIDITY_MILLIS), name, publicKey);
		return builder.build(new JcaContentSignerBuilder(signAlgorithm).setProvider(new BouncyCastleProvider()).build(privateKey)).getEncoded();
	}
}
