package com.zoho.ear;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.ear.agent.kmsagent.keystore.KMSAgentKeyStoreEC;
import com.zoho.ear.agent.kmsagent.keystore.KMSAgentKeyStoreGPG;
import com.zoho.ear.agent.kmsagent.keystore.KMSAgentKeyStoreJWT;
import com.zoho.ear.agent.kmsagent.keystore.KMSAgentKeyStorePGP;
import com.zoho.ear.agent.kmsagent.keystore.KMSAgentKeyStoreRSA;
import com.zoho.ear.agent.kmsagent.keystore.KMSAgentKeyStoreSSHRSA;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.encryptagent.EncryptAgent;
import com.zoho.ear.encryptagent.OnPremise;
import com.zoho.ear.payloadencryptagent.EARKeyManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The standalone (on-premise) KMS agent and its key stores, against PostgreSQL. */
class StandaloneKmsAgentTest {

  @BeforeAll
  static void start() throws Exception {
    StandaloneTestSupport.start();
  }

  @Test
  void encryptAndDecryptByKeyToken() throws Exception {
    EncryptAgent agent = EncryptAgent.getInstance();
    assertTrue(agent instanceof OnPremise);
    String keyToken = "orders-" + UUID.randomUUID();
    String cipherText = agent.encrypt(keyToken, "4111 1111", null, false);
    assertNotEquals(cipherText, agent.encrypt(keyToken, "4111 1111", null, false), "a fresh IV each time");
    assertEquals("4111 1111", agent.decrypt(keyToken, cipherText, null, false));
    String searchable = agent.encrypt(keyToken, "alice@example.com", null, true);
    assertEquals(searchable, agent.encrypt(keyToken, "alice@example.com", null, true), "searchable is deterministic");
    assertEquals("alice@example.com", agent.decrypt(keyToken, searchable, null, true));
    assertThrows(EARException.class, () -> agent.decrypt("never-used-" + UUID.randomUUID(), cipherText, null, false));
  }

  @Test
  void rsaKeyStore() throws Exception {
    long keyId = KMSAgentKeyStoreRSA.generateRSAKeyPair(2048);
    String publicKey = KMSAgentKeyStoreRSA.getRSAPublicKey(keyId);
    String cipherText = KMSAgentKeyStoreRSA.encryptWithPublicKey(publicKey, "secret");
    assertEquals("secret", KMSAgentKeyStoreRSA.decryptWithPrivateKey(keyId, cipherText, "RSA/ECB/PKCS1Padding"));
    assertFalse(KMSAgentKeyStoreRSA.signWithPrivateKey(keyId, "data", false).isEmpty());
    X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
        new ByteArrayInputStream(Base64.getDecoder().decode(KMSAgentKeyStoreRSA.getRSAPublicKeyCert(keyId, "agent.test"))));
    assertEquals(publicKey, Base64.getEncoder().encodeToString(certificate.getPublicKey().getEncoded()));
    assertThrows(EARException.class, () -> KMSAgentKeyStoreRSA.getRSAPublicKey(Long.MAX_VALUE), "unknown key id");
  }

  @Test
  void ecKeyStore() throws Exception {
    long keyId = KMSAgentKeyStoreEC.generateECKeyPair();
    String publicKey = KMSAgentKeyStoreEC.getECPublicKey(keyId, false);
    String signature = KMSAgentKeyStoreEC.signWithECPrivateKey(keyId, "data", false);
    assertTrue(KMSAgentKeyStoreEC.verifyWithECPublicKey(publicKey, "data", signature));
    assertFalse(KMSAgentKeyStoreEC.verifyWithECPublicKey(publicKey, "other", signature));
    assertEquals("hello", KMSAgentKeyStoreEC.decryptWithECPrivateKey(keyId, KMSAgentKeyStoreEC.encryptWithECPublicKey(publicKey, "hello")));
    assertFalse(KMSAgentKeyStoreEC.getECPublicKeyCertificate(keyId, "agent.test", null).isEmpty());
  }

  @Test
  void pgpAndGpgKeyStores() throws Exception {
    long pgpKey = KMSAgentKeyStorePGP.generatePGPKeyPair("owner@example.com", 3600);
    assertTrue(decoded(KMSAgentKeyStorePGP.getPGPPublicKey(pgpKey)).contains("BEGIN PGP PUBLIC KEY"));
    byte[] encrypted = KMSAgentKeyStorePGP.encryptWithPublicPGPKey(pgpKey,
        new ByteArrayInputStream("pgp text".getBytes(StandardCharsets.UTF_8)), KMSAgentKeyStorePGP.getPGPPublicKey(pgpKey), false).toByteArray();
    assertEquals("pgp text", KMSAgentKeyStorePGP.decryptWithPrivateKey(pgpKey, new ByteArrayInputStream(encrypted), null, false)
        .toString(StandardCharsets.UTF_8));
    long aesKey = KMSAgentKeyStorePGP.generateAESKeyIv();
    assertArrayEquals("aes bytes".getBytes(StandardCharsets.UTF_8),
        KMSAgentKeyStorePGP.decryptWithAES(aesKey, KMSAgentKeyStorePGP.encryptWithAES(aesKey, "aes bytes".getBytes(StandardCharsets.UTF_8))));

    long gpgKey = KMSAgentKeyStoreGPG.generateGPGKeyPair("gpg@example.com");
    String gpgPublic = decoded(KMSAgentKeyStoreGPG.getGPGPublicKey(gpgKey));
    assertTrue(gpgPublic.contains("BEGIN PGP PUBLIC KEY"));
    byte[] sealed = KMSAgentKeyStoreGPG.encryptWithGPG(gpgKey, "gpg@example.com", "gpg@example.com",
        new ByteArrayInputStream("gpg text".getBytes(StandardCharsets.UTF_8)), new ByteArrayInputStream(gpgPublic.getBytes(StandardCharsets.UTF_8)));
    assertTrue(sealed.length > 0 && !new String(sealed, StandardCharsets.ISO_8859_1).contains("gpg text"));
  }

  @Test
  void jwtAndSshKeyStores() throws Exception {
    long keyId = KMSAgentKeyStoreRSA.generateRSAKeyPair(2048);
    String publicKey = KMSAgentKeyStoreRSA.getRSAPublicKey(keyId);
    String jws = KMSAgentKeyStoreJWT.generateJWS(keyId, "claims", "RS256");
    assertTrue(KMSAgentKeyStoreJWT.verifyJWS(jws, publicKey));
    String jwe = KMSAgentKeyStoreJWT.generateJWE("sealed", publicKey, "RSA-OAEP-256");
    assertEquals("sealed", KMSAgentKeyStoreJWT.decryptJWE(keyId, jwe));

    long sshKey = KMSAgentKeyStoreSSHRSA.generateSSHRSAKeyPair("deploy@host");
    assertTrue(decoded(KMSAgentKeyStoreSSHRSA.getSSHRSAPublicKey(sshKey)).startsWith("ssh-rsa "));
    assertTrue(decoded(KMSAgentKeyStoreSSHRSA.getSSHRSAPrivateKey(sshKey)).contains("PRIVATE KEY"));
  }

  @Test
  void payloadKeysInStandaloneMode() throws Exception {
    EARKeyManager manager = new EARKeyManager();
    String label = "web-" + UUID.randomUUID();
    EARKeyManager.generateRequestKeyPair(label);
    assertFalse(manager.getServerPublicKey(null, label, null).isEmpty());
    assertFalse(manager.getServerPrivateKey(null, label, null).isEmpty());

    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    String clientKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
    String client = UUID.randomUUID().toString();
    String keyId = manager.storeClientPublicKey(null, null, client, clientKey, 1, null);
    String expiredId = manager.storeClientPublicKey(null, null, client + "old", clientKey, -48, null);
    EARKeyManager.deleteExpiredClientPublicKeys();
    assertEquals(clientKey, manager.getClientPublicKey(null, keyId, null), "an unexpired key stays");
    assertThrows(EARException.class, () -> manager.getClientPublicKey(null, expiredId, null), "expired a day ago: deleted");
    assertEquals("AKP10", assertThrows(EARException.class,
        () -> manager.getClientPublicKey(null, "Key-" + client, null)).getErrorCode(), "a header id not starting KeyId-");
  }

  private static String decoded(String base64) {
    return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
  }
}
