/*
 * Runs the same key-store calls for either mode and checks each result on the caller's side with
 * JDK crypto. RSA public keys are parsed as X.509, signatures are verified with SHA256withRSA, the
 * PKCS12 store is loaded, certificates are parsed, and AES/CTR runs locally under the store's key
 * and IV. Each method takes a KeyStoreManagement and creates its own keys. rsaAndJwt returns the
 * error code of a read after deleting its key pair, so each mode's test can assert its own code.
 */
package com.zoho.ear.keystoreagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EARRSAKeyStore;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/** The key-store jobs, the same calls in both modes, checked on the caller's side. */
final class KeyStoreJobs {

  /** RSA and JWE/JWS keys; the pair is deleted at the end and the error code of a read after that returned. */
  static String rsaAndJwt(KeyStoreManagement keyStore) throws Exception {
    long keyId = keyStore.generateRSAKeyPair(2048);
    String publicKey = keyStore.getRSAPublicKey(keyId);
    // Only the public key string is used to encrypt, and decryption needs the key id of the pair.
    String sealed = keyStore.encryptWithRSAPublicKey(publicKey, "card 4111");
    assertEquals("card 4111", keyStore.decryptWithRSAPrivateKey(keyId, sealed));
    // Entry b is Base64 plain text, not RSA output, so it fails to decrypt and is left out of the
    // result, while a still decrypts.
    JSONObject bulk = keyStore.decryptBulkWithRSAPrivateKey(keyId, new JSONObject().put("a", sealed).put("b", b64("not sealed")));
    assertEquals("card 4111", bulk.getString("a"));
    assertFalse(bulk.has("b"), "an entry that does not decrypt is left out");
    Signature verifier = Signature.getInstance("SHA256withRSA");
    // The public key string is standard Base64 of an X.509 SubjectPublicKeyInfo, which is what
    // X509EncodedKeySpec parses.
    verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
    verifier.update("data".getBytes(StandardCharsets.UTF_8));
    // The signature is URL-safe Base64, unlike the public key, so it is decoded with
    // getUrlDecoder.
    assertTrue(verifier.verify(Base64.getUrlDecoder().decode(keyStore.signWithRSAPrivateKey(keyId, "data"))));
    byte[] certificate = Base64.getDecoder().decode(keyStore.getRSAPublicKeyCert(keyId, "agent.test"));
    // The certificate's public key is re-encoded and must equal publicKey, which shows that the
    // certificate was issued for this pair.
    assertEquals(publicKey, b64(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificate))
        .getPublicKey().getEncoded()));
    assertTrue(keyStore.getRSACSRCert(keyId, new JSONObject().put("CN", "agent.test")).contains("CERTIFICATE REQUEST"));
    // The owner given to the builder becomes the alias of the key entry in the PKCS12 store, and
    // it is opened with the returned password.
    EARRSAKeyStore p12 = keyStore.getRSAKeyStore(EARRSAKeyStore.newBuilder(keyId).owner("agent").build());
    KeyStore loaded = KeyStore.getInstance("PKCS12");
    loaded.load(new ByteArrayInputStream(Base64.getDecoder().decode(p12.getBase64encodedKeyStore())), p12.getPassword().toCharArray());
    assertTrue(loaded.isKeyEntry("agent"));

    // The JWS is made with the key id and verified with only the public key string, and the JWE
    // goes the other way.
    assertTrue(keyStore.verifyJWS(keyStore.generateJWS(keyId, "claims", "RS256"), publicKey));
    assertEquals("sealed", keyStore.decryptJWE(keyId, keyStore.generateJWE("sealed", publicKey, "RSA-OAEP-256")));

    keyStore.deleteKeypair(keyId);
    // The key pair is deleted first, so this read must throw, and its error code is what the
    // caller asserts.
    return assertThrows(EARException.class, () -> keyStore.getRSAPublicKey(keyId), "a deleted key id").getErrorCode();
  }

  static void ecAndSsh(KeyStoreManagement keyStore) throws Exception {
    long ecKey = keyStore.generateECKeyPair();
    // The same false flag is passed to both getECPublicKey and signWithECPrivateKey.
    String ecPublic = keyStore.getECPublicKey(ecKey, false);
    String signature = keyStore.signWithECPrivateKey(ecKey, "data", false);
    assertTrue(keyStore.verifyWithECPublicKey(ecPublic, "data", signature));
    // The same signature over different data must fail verification.
    assertFalse(keyStore.verifyWithECPublicKey(ecPublic, "other", signature));
    // This overload takes the message as Base64, and its result must start with "0x".
    assertTrue(keyStore.signWithECPrivateKey(ecKey, b64("message")).startsWith("0x"), "a web3 signature");
    assertEquals("hello", keyStore.decryptWithECPrivateKey(ecKey, keyStore.encryptWithECPublicKey(ecPublic, "hello")));
    assertFalse(keyStore.getECPublicKeyCertificate(ecKey, "agent.test").isEmpty());

    long sshKey = keyStore.generateSSHRSAKeyPair("deploy@host");
    // Both SSH keys come back Base64-encoded and are decoded as UTF-8 before checking their text.
    assertTrue(decoded(keyStore.getSSHRSAPublicKey(sshKey)).startsWith("ssh-rsa "));
    assertTrue(decoded(keyStore.getSSHRSAPrivateKey(sshKey)).contains("PRIVATE KEY"));
  }

  /** PGP data travels AES/CTR-encrypted under a key/IV pair of the key store. */
  static void pgpAndGpg(KeyStoreManagement keyStore) throws Exception {
    long pgpKey = keyStore.generatePGPKeyPair("owner@example.com", 3600);
    String pgpPublic = keyStore.getPGPPublicKey(pgpKey);
    assertTrue(decoded(pgpPublic).contains("BEGIN PGP PUBLIC KEY"));
    long aesKey = keyStore.generateAESKeyIv();
    JSONObject keyIv = keyStore.getAESKeyIv(aesKey);
    // The PGP calls are given data already AES/CTR-encrypted locally under the store's key and IV,
    // so their output must also be AES-decrypted to compare.
    String aesData = b64(aes(Cipher.ENCRYPT_MODE, keyIv, "pgp text".getBytes(StandardCharsets.UTF_8)));
    String message = keyStore.encryptWithPGPPublicKey(aesKey, pgpKey, aesData, true, pgpPublic);
    String opened = keyStore.decryptWithPGPPrivateKey(aesKey, pgpKey, message, true, pgpPublic);
    assertEquals("pgp text", new String(aes(Cipher.DECRYPT_MODE, keyIv, Base64.getDecoder().decode(opened)), StandardCharsets.UTF_8));
    // With the flag false, the same signed message still opens to the same text.
    String unverified = keyStore.decryptWithPGPPrivateKey(aesKey, pgpKey, message, false, pgpPublic);
    assertEquals("pgp text", new String(aes(Cipher.DECRYPT_MODE, keyIv, Base64.getDecoder().decode(unverified)), StandardCharsets.UTF_8),
        "a signed message read without verifying");

    long gpgKey = keyStore.generateGPGKeyPair("gpg@example.com");
    String gpgPublic = keyStore.getGPGPublicKey(gpgKey);
    assertTrue(decoded(gpgPublic).contains("BEGIN PGP PUBLIC KEY"));
    // The data is encrypted and signed with one address given as both signer and recipient.
    byte[] sealed = Base64.getDecoder().decode(keyStore.encryptAndSignWithGPG(gpgKey, "gpg@example.com", "gpg@example.com", b64("gpg text"), gpgPublic));
    // ISO_8859_1 maps every byte to one character, so any bytes decode, and the check only shows
    // the text does not appear verbatim.
    assertTrue(sealed.length > 0 && !new String(sealed, StandardCharsets.ISO_8859_1).contains("gpg text"));
  }

  /**
   * CTR with NoPadding keeps the length, and encryption and decryption are the same keystream XOR
   * under one key and IV. Both come from the JSON fields "key" and "iv" as Base64.
   */
  static byte[] aes(int mode, JSONObject keyIv, byte[] data) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
    cipher.init(mode, new SecretKeySpec(Base64.getDecoder().decode(keyIv.getString("key")), "AES"),
        new IvParameterSpec(Base64.getDecoder().decode(keyIv.getString("iv"))));
    return cipher.doFinal(data);
  }

  static String b64(String text) {
    return b64(text.getBytes(StandardCharsets.UTF_8));
  }

  static String b64(byte[] bytes) {
    return Base64.getEncoder().encodeToString(bytes);
  }

  static String decoded(String base64) {
    return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
  }
}
