/*
 * Starts a KmsServer on this machine, copies its settings into system properties and installs one
 * of its refresh tokens, then drives the cloud transformer. New writes carry the zkms1 prefix;
 * CTEXT changes with each write while SEARCHABLE_CTEXT stays equal. The org- and column-keyed
 * types decrypt once the handler supplies an org with its own refresh token. The second test
 * builds ciphertext by hand with CipherHandler in older layouts and checks that the transformer
 * reads each one.
 */
package com.zoho.ear.dbencryptagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.ear.common.util.CipherHandler;
import com.zoho.ear.common.util.EARAgentConfiguration;
import com.zoho.ear.common.util.EARInternalConfiguration;
import com.zoho.ear.common.util.HexConverterUtil;
import com.zoho.ear.common.util.RandomGenerator;
import com.zoho.ear.dbencryptagent.udt.CipherTextDTTransformer;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.crypto.Cipher;

import kmsserver.KmsServer;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The cloud transformer through the key-server stand-in on this machine. */
class CipherTextDTTransformerTest {

  /**
   * Fixed plaintext shared by the older-layout cases; every decryption in that test must give this
   * text back.
   */
  private static final byte[] OLD_VALUE = "written long ago".getBytes(StandardCharsets.UTF_8);
  private static KmsServer kms;
  private final CipherTextDTTransformer transformer = new CipherTextDTTransformer();

  @BeforeAll
  static void startKeyServer() throws Exception {
    // Port 0 asks for any free port. The settings copied into system properties next are how the
    // agent finds this server.
    kms = KmsServer.start(0);
    kms.settings().forEach((key, value) -> System.setProperty((String) key, (String) value));
    DBEncryptAgent.setCommonServiceName("test-" + UUID.randomUUID());
    EARAgentConfiguration.setEarHandlerImpl(TestOrgHandler.class.getName());
    // This becomes the service-level refresh token; readsTheOlderFormats reads it back from
    // EARInternalConfiguration to build its ciphers.
    DBEncryptAgent.setEARRefreshToken(kms.newRefreshToken());
  }

  @AfterAll
  static void stopKeyServer() {
    kms.stop();
  }

  @Test
  void encryptsOnWriteAndDecryptsOnRead() {
    String stored = (String) transformer.transform("Orders", "Card", "4111 1111", "CTEXT");
    assertTrue(stored.startsWith("zkms1"), stored);
    assertNotEquals(stored, transformer.transform("Orders", "Card", "4111 1111", "CTEXT"), "a fresh IV each time");
    assertEquals("4111 1111", transformer.unTransform("Orders", "Card", stored, "CTEXT"));
    String searchable = (String) transformer.transform("Users", "Email", "alice@example.com", "SEARCHABLE_CTEXT");
    assertEquals(searchable, transformer.transform("Users", "Email", "alice@example.com", "SEARCHABLE_CTEXT"));
    assertEquals("alice@example.com", transformer.unTransform("Users", "Email", searchable, "SEARCHABLE_CTEXT"));

    // An org of its own account: its refresh token comes with the org id from the host's handler.
    TestOrgHandler.org = new EARDBOrgData(77, kms.newRefreshToken());
    // Each type is written and read under the same table and column, and the type name serves as
    // the failure message.
    for (String type : new String[] {"CTEXT_OEK", "CTEXT_CEK", "SEARCHABLE_CTEXT_CEK"}) {
      String value = (String) transformer.transform("Orders", "Card", "4111 1111", type);
      assertEquals("4111 1111", transformer.unTransform("Orders", "Card", value, type), type);
    }
  }

  @Test
  void readsTheOlderFormats() throws Exception {
    // The service key token is the service name alone, so the ciphers built below use the same key
    // the transformer chooses for CTEXT.
    String keyToken = KeyTokenGenerator.getServiceFLEKeyToken();
    String refreshToken = EARInternalConfiguration.earOAuthRefreshToken;
    // hex(IV) + hex(AES/CBC) with no prefix
    byte[] iv = RandomGenerator.getAESIV();
    Cipher cbc = (Cipher) CipherHandler.generateCipher(keyToken, 1, refreshToken, iv, "AES/CBC/PKCS5Padding",
        new JSONObject(), null, false, "ENC_DB01").get("cipher");
    // Nothing marks this layout, so the transformer has to accept a bare hex string as CTEXT and
    // split the IV off the front.
    String unprefixed = HexConverterUtil.BASE16_ENCODE(iv) + HexConverterUtil.BASE16_ENCODE(cbc.doFinal(OLD_VALUE));
    assertEquals("written long ago", transformer.unTransform("Orders", "Card", unprefixed, "CTEXT"));
    // searchable AES/CBC behind the zkms0 prefix with the key's kms id
    JSONObject searchable = CipherHandler.generateCipher(keyToken, 1, refreshToken, "AES/CBC/PKCS5Padding",
        new JSONObject(), null, true, "ENC_DB04");
    String kmsId = searchable.getString("kms_id");
    // The kms id length is written as two digits, so an id of 7 characters becomes zkms0, then 07,
    // then the id, then the hex ciphertext.
    String prefixed = "zkms0" + String.format("%02d", kmsId.length()) + kmsId
        + HexConverterUtil.BASE16_ENCODE(((Cipher) searchable.get("cipher")).doFinal(OLD_VALUE));
    assertEquals("written long ago", transformer.unTransform("Orders", "Card", prefixed, "CTEXT"));
    // CIPHERTEXT_OEK, read only: AES/CTR under the org's key
    TestOrgHandler.org = 78L;
    Cipher ctr = (Cipher) CipherHandler.generateCipher(78L, 1, refreshToken, "AES/CTR/NoPadding", new JSONObject(), null,
        false, "ENC_DB02").get("cipher");
    assertEquals("written long ago",
        transformer.unTransform("Orders", "Card", HexConverterUtil.BASE16_ENCODE(ctr.doFinal(OLD_VALUE)), "CIPHERTEXT_OEK"));
  }
}
