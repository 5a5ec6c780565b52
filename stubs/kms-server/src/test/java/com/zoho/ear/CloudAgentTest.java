package com.zoho.ear;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.ear.agent.util.KMSServlet;
import com.zoho.ear.agent.util.KeyManagementCache;
import com.zoho.ear.agent.util.KeyManager;
import com.zoho.ear.agent.util.MigrationHandler;
import com.zoho.ear.common.util.EARAgentConfiguration;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.encryptagent.Cloud;
import com.zoho.ear.encryptagent.EARCipherText;
import com.zoho.ear.encryptagent.EncryptAgent;
import com.zoho.ear.encryptagent.module.ModuleEncryptAgent;
import com.zoho.ear.payloadencryptagent.EARKeyManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;

import kmsserver.KmsServer;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The EAR core in cloud mode, against the key-server stand-in (and PostgreSQL for the module and session keys). */
class CloudAgentTest {

  private static final AtomicLong ORG = new AtomicLong(System.currentTimeMillis());
  private static KmsServer kms;
  private static String token;
  private static EncryptAgent agent;

  @BeforeAll
  static void start() throws Exception {
    kms = KmsServer.start(0);
    kms.settings().forEach((k, v) -> System.setProperty((String) k, (String) v));
    System.setProperty("service.name", "CloudAgentTest");
    StandaloneTestSupport.initPersistence();
    token = kms.newRefreshToken();
    EARAgentConfiguration.setEARRefreshToken(token);
    agent = EncryptAgent.getInstance();
  }

  @AfterAll
  static void stop() {
    kms.stop();
  }

  private static String keyToken() {
    return "tok" + ORG.incrementAndGet();
  }

  @Test
  void byKeyToken() throws Exception {
    assertTrue(agent instanceof Cloud);
    String keyToken = keyToken();
    String cipherText = agent.encrypt(keyToken, "by token", token, false);
    assertTrue(cipherText.startsWith("zkms1"));
    assertEquals("by token", agent.decrypt(keyToken, cipherText, token, false));
    String searchable = agent.encrypt(keyToken, "findme", token, true);
    assertEquals(searchable, agent.encrypt(keyToken, "findme", token, true));
    assertEquals("findme", agent.decrypt(keyToken, searchable, token, true));
    String expiring = agent.encrypt(keyToken, "for a day", token, false, 1);
    assertEquals("for a day", agent.decrypt(keyToken, expiring, token, false, true));
    String marked = agent.encrypt(keyToken, "v2#expiry#draft", token, false, 1);
    assertEquals("v2#expiry#draft", agent.decrypt(keyToken, marked, token, false, true), "text holding the expiry marker");
    assertEquals("a#expiry#b", agent.decrypt(keyToken, agent.encrypt(keyToken, "a#expiry#b", token, false), token, false, false));
    String expired = agent.encrypt(keyToken, "gone", token, false, 0);
    assertEquals("AKM12", assertThrows(EARException.class, () -> agent.decrypt(keyToken, expired, token, false, true)).getErrorCode());
    assertEquals("AKA41", assertThrows(EARException.class, () -> agent.decrypt(keyToken(), cipherText, token, false)).getErrorCode(),
        "a wrong key token");
  }

  @Test
  void byOrgId() throws Exception {
    long orgId = ORG.incrementAndGet();
    assertEquals("org text", agent.decrypt(orgId, agent.encrypt(orgId, "org text", token, false), token, false));
    String searchable = agent.encrypt(orgId, "org find", token, true);
    assertEquals(searchable, agent.encrypt(orgId, "org find", token, true));
    byte[] bytes = "org bytes".getBytes(StandardCharsets.UTF_8);
    assertArrayEquals(bytes, agent.decrypt(orgId, agent.encrypt(orgId, bytes, token), token));
    EARCipherText forSearch = agent.encryptForSearch(orgId, "org search", token);
    assertTrue(forSearch.getEncryptedData().startsWith("zkms"));
  }

  @Test
  void ciphersHmacKeysAndCommonKey() throws Exception {
    String keyToken = keyToken();
    Cipher encrypt = agent.getEncryptCipher(keyToken, token);
    String cipherText = agent.encrypt(encrypt, "with a cipher");
    assertEquals("with a cipher", agent.decrypt(agent.getDecryptCipher(keyToken, token), cipherText));
    String hmac = agent.generateHMACHash(keyToken, "signed", token);
    assertTrue(agent.verifyHMACHash(keyToken, "signed", hmac, token));
    assertFalse(agent.verifyHMACHash(keyToken, "signed!", hmac, token));
    JSONObject aes = agent.getAESKey(keyToken, 0, token);
    assertEquals(32, ((byte[]) aes.get("key")).length);
    String common = agent.encryptWithCommonKey(keyToken, "CloudAgentTest", "shared", false);
    assertEquals("shared", agent.decryptWithCommonKey(keyToken, "CloudAgentTest", common, false));
  }

  @Test
  void deleteAndArchiveKeys() throws Exception {
    String keyToken = keyToken();
    String before = agent.encrypt(keyToken, "rotated", token, false);
    assertTrue(KeyManager.getInstance().archiveKMSKey(keyToken, token));
    assertEquals("rotated", agent.decrypt(keyToken, before, token, false));
    assertTrue(KeyManager.getInstance().deleteKMSKey(keyToken, token));
    assertThrows(EARException.class, () -> KeyManager.getInstance().deleteKMSKey(keyToken, token), "already deleted");
    long orgId = ORG.incrementAndGet();
    agent.encrypt(orgId, "dek", token, false);
    assertTrue(KeyManager.getInstance().archiveKMSDEK(orgId, token));
    assertTrue(KeyManager.getInstance().deleteKMSDEK(orgId, token));
  }

  @Test
  void moduleKeyServerAndItsClient() throws Exception {
    Server jetty = new Server(0);
    ServletContextHandler context = new ServletContextHandler();
    context.addServlet(KMSServlet.class, "/kms/*");
    jetty.setHandler(context);
    jetty.start();
    try {
      String client = kms.newRefreshToken();
      EARAgentConfiguration.setKMSModuleURL("http://localhost:" + jetty.getURI().getPort(), client);
      String orgId = String.valueOf(ORG.incrementAndGet());
      JSONObject key = KeyManagementCache.getKMSModuleDEK("docs", orgId, 1, client, "ENC_FE01");
      KeyManagementCache.getBulkKMSModuleDEK(orgId, Arrays.asList("docs", "show"), client, "ENC_FE01");
      assertEquals(key.getString("key"), KeyManagementCache.getKMSModuleDEK("docs", orgId, 0, client, "DEC_FE01").getString("key"));
      String newOrg = String.valueOf(ORG.incrementAndGet());
      MigrationHandler.migrateModuleKey("docs", orgId, newOrg, token, "ENC_FE01");
      assertEquals(key.getString("key"), KeyManagementCache.getKMSModuleDEK("docs", newOrg, 0, token, "DEC_FE01").getString("key"));
    } finally {
      jetty.stop();
    }
  }

  @Test
  void moduleEncryptAgent() throws Exception {
    long orgId = ORG.incrementAndGet();
    ModuleEncryptAgent module = ModuleEncryptAgent.getInstance();
    String cipherText = module.encrypt("notes", orgId, "module text");
    assertEquals("module text", module.decrypt("notes", orgId, cipherText));
    long tenfold = orgId * 10 + 1;
    module.encrypt("notes", tenfold, "other org");
    module.encrypt("1notes", orgId, "other module");
    assertNotEquals(module.getKey("notes", tenfold).getKeyId(), module.getKey("1notes", orgId).getKeyId(),
        "org " + tenfold + " with notes and org " + orgId + " with 1notes have keys of their own");
  }

  @Test
  void payloadAndSessionKeys() throws Exception {
    EARKeyManager manager = new EARKeyManager();
    EARKeyManager.setEARRefreshToken(token);
    assertTrue(manager.getServerKeyMeta(null).length() > 0);
    String spaceId = String.valueOf(ORG.incrementAndGet());
    manager.storeSymmetricKey(null, spaceId, "session1", "shared-secret", 1, null);
    assertEquals("shared-secret", manager.getSymmetricKey(null, spaceId, "session1", null));
    manager.deleteSymmetricKey(null, spaceId, "session1", null);
    assertThrows(EARException.class, () -> manager.getSymmetricKey(null, spaceId, "session1", null));
  }
}
