package com.zoho.ear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.ear.common.util.EARException;
import com.zoho.ear.encryptagent.EncryptAgent;
import com.zoho.ear.jwt.AESAlgorithm;
import com.zoho.ear.jwt.JWTGenerator;
import com.zoho.ear.jwt.JWTToken;
import com.zoho.ear.jwt.JWTUtil;
import com.zoho.ear.jwt.RSAAlgorithm;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** The jobs of the EAR core that need no key server and no database. */
class EarCoreTest {

  private static String newKey() {
    byte[] key = new byte[32];
    new SecureRandom().nextBytes(key);
    return Base64.getEncoder().encodeToString(key);
  }

  @Test
  void localAesGcmWithCallersKey() throws Exception {
    EncryptAgent agent = EncryptAgent.getInstance();
    String key = newKey();
    String cipherText = agent.encrypt(key, "card 4111-1111");
    assertTrue(cipherText.startsWith("zkms1"));
    assertNotEquals(cipherText, agent.encrypt(key, "card 4111-1111"), "a fresh IV each time");
    assertEquals("card 4111-1111", agent.decrypt(key, cipherText));
    assertThrows(Exception.class, () -> agent.decrypt(newKey(), cipherText), "GCM refuses another key");
    EARException shortKey = assertThrows(EARException.class,
        () -> agent.encrypt(Base64.getEncoder().encodeToString(new byte[16]), "x"));
    assertEquals("AEA01", shortKey.getErrorCode());
  }

  @Test
  void legacyCbcCipherTextStillDecrypts() throws Exception {
    String key = newKey();
    byte[] iv = new byte[16];
    new SecureRandom().nextBytes(iv);
    Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"), new IvParameterSpec(iv));
    String legacy = HexFormat.of().formatHex(iv) + HexFormat.of().formatHex(cbc.doFinal("old".getBytes(StandardCharsets.UTF_8)));
    assertEquals("old", EncryptAgent.getInstance().decrypt(key, legacy));
  }

  @Test
  void bcryptHashAndVerify() throws Exception {
    String hash = EncryptAgent.getHash("s3cret");
    assertTrue(EncryptAgent.verifyHash("s3cret", hash));
    assertFalse(EncryptAgent.verifyHash("s3cret!", hash));
  }

  @Test
  void kmsIdFromCipherText() throws Exception {
    EncryptAgent agent = EncryptAgent.getInstance();
    assertEquals("abcde", agent.getKmsId("zkms105abcde0011AAFF"));
    assertEquals("1234567890", agent.getKmsId("zkms1101234567890ABCD".getBytes(StandardCharsets.UTF_8)));
    assertEquals("AED09", assertThrows(EARException.class, () -> agent.getKmsId("0011AAFF")).getErrorCode());
  }

  @Test
  void jwsSignAndVerify() throws Exception {
    KeyPair pair = rsaPair();
    String publicKey = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
    String jws = JWTGenerator.newBuilder().setSubject("agent").setIssuedAtTime(1L).build()
        .sign(RSAAlgorithm.getInstance(), pair.getPrivate());
    assertTrue(new JWTToken(jws).verify(RSAAlgorithm.getInstance(), publicKey));
    String[] parts = jws.split("\\.");
    String forged = parts[0] + "." + Base64.getUrlEncoder().withoutPadding()
        .encodeToString("{\"sub\":\"admin\"}".getBytes(StandardCharsets.UTF_8)) + "." + parts[2];
    assertFalse(new JWTToken(forged).verify(RSAAlgorithm.getInstance(), publicKey));
  }

  @Test
  void jweEncryptAndDecrypt() throws Exception {
    KeyPair pair = rsaPair();
    String jwe = JWTGenerator.newBuilder().setAlgorithm("RSA-OAEP-256").setEncryptionAgorithm("A256GCM")
        .setPayload("{\"key\":\"00FF\"}").build()
        .encrypt(new AESAlgorithm(), RSAAlgorithm.getInstance(), Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
    assertEquals(5, jwe.split("\\.").length);
    String privateKey = Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded());
    assertEquals("{\"key\":\"00FF\"}", JWTUtil.decryptJWE(jwe, privateKey));
    assertThrows(Exception.class, () -> JWTUtil.decryptJWE(jwe,
        Base64.getEncoder().encodeToString(rsaPair().getPrivate().getEncoded())), "another key cannot unwrap it");
  }

  private static KeyPair rsaPair() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    return generator.generateKeyPair();
  }
}
