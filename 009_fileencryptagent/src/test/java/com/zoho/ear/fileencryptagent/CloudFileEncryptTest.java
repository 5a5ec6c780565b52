/*
 * Encrypts TestStreams.DATA through the cloud FileEncryptAgent and checks that decryption gives
 * the same bytes back, both in full and from an offset. It does this by file id, by org id and
 * with a key the caller supplies. Before all tests it starts a KmsServer, copies its settings into
 * system properties and registers a fresh refresh token with the agent, so all of that is in place
 * before any test calls FileEncryptAgent.getInstance. The server is stopped after all tests have
 * run.
 */
package com.zoho.ear.fileencryptagent;

import static com.zoho.ear.fileencryptagent.TestStreams.DATA;
import static com.zoho.ear.fileencryptagent.TestStreams.from;
import static com.zoho.ear.fileencryptagent.TestStreams.seal;
import static com.zoho.ear.fileencryptagent.TestStreams.trimmed;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.ear.common.util.EARException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

import kmsserver.KmsServer;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** FileEncryptAgent in cloud mode, its keys fetched from the key-server stand-in. */
class CloudFileEncryptTest {

  static KmsServer kms;
  static String refreshToken;

  @BeforeAll
  static void keyServer() throws Exception {
    // The key server is started with port 0. Each settings() entry is then copied into a system
    // property, with the key and the value cast to String.
    kms = KmsServer.start(0);
    kms.settings().forEach((key, value) -> System.setProperty((String) key, (String) value));
    // The same token is registered with the agent and passed to every encrypt and decrypt call
    // below that takes a refresh token.
    refreshToken = kms.newRefreshToken();
    FileEncryptAgent.setKMSModuleRefreshToken(refreshToken);
  }

  @AfterAll
  static void stop() {
    kms.stop();
  }

  @Test
  void encryptAndDecryptByFileIdAndByOrg() throws Exception {
    FileEncryptAgent agent = FileEncryptAgent.getInstance();
    assertTrue(agent instanceof Cloud);
    String fileId = "invoice-" + UUID.randomUUID();
    // The agent's encrypting stream wraps the buffer inside seal, and closing it by
    // try-with-resources completes the sealed bytes.
    byte[] sealed = seal(out -> agent.getEncryptOutputStream(fileId, out, false, refreshToken));
    // The expected prefix size is 22 plus the kms id length plus 16. With a 36-character kms id
    // that is 22 + 36 + 16 = 74. The kms id is read from the sealed bytes starting at offset 20,
    // with at most 200 bytes.
    assertEquals(22 + agent.getKmsId(new ByteArrayInputStream(sealed, 20, 200)).length() + 16,
        agent.getPrefixSize(new ByteArrayInputStream(sealed)), "the header: prefix, IV, kms id");
    assertArrayEquals(DATA, agent.getDecryptInputStream(fileId, new ByteArrayInputStream(sealed), false, refreshToken).readAllBytes());
    // With an offset, decryption returns a JSONObject rather than a stream, and trimmed drops the
    // last 16 bytes when dotrim is set. DATA is 40 × 36 = 1440 bytes, so from(500) expects the
    // last 940 bytes.
    assertArrayEquals(from(500), trimmed(agent.getDecryptInputStream(fileId, new ByteArrayInputStream(sealed), false, 500L, refreshToken)));
    // The zip flag is true here for both encrypting and decrypting.
    byte[] zipped = seal(out -> agent.getEncryptOutputStream(fileId, out, true, refreshToken));
    assertArrayEquals(DATA, agent.getDecryptInputStream(fileId, new ByteArrayInputStream(zipped), true, refreshToken).readAllBytes());

    // nanoTime serves as an org id that differs from run to run.
    long orgId = System.nanoTime();
    byte[] byOrg = seal(out -> agent.getEncryptOutputStream(orgId, out, false, refreshToken));
    assertArrayEquals(DATA, agent.getDecryptInputStream(orgId, new ByteArrayInputStream(byOrg), false, refreshToken).readAllBytes());
    assertArrayEquals(from(33), trimmed(agent.getDecryptInputStream(orgId, new ByteArrayInputStream(byOrg), false, 33L, refreshToken)));
    // A new encrypting stream for the same org must name the same kms id as byOrg's header. That
    // means the org's latest key has not changed between the two encryptions.
    EARCipherStream cipherStream = agent.getEncryptedOutputStream(orgId, new ByteArrayOutputStream(), false, refreshToken);
    assertEquals(agent.getKmsId(new ByteArrayInputStream(byOrg, 20, 200)), cipherStream.getKmsId(), "the org's latest key");
  }

  @Test
  void encryptWithCallerKey() throws Exception {
    FileEncryptAgent agent = FileEncryptAgent.getInstance();
    byte[] keyBytes = new byte[32];
    new SecureRandom().nextBytes(keyBytes);
    String key = Base64.getEncoder().encodeToString(keyBytes);
    // The caller's key is 32 random bytes in Base64, and no refresh token is passed.
    byte[] sealed = seal(out -> agent.getEncryptOutputStream(key, out, false));
    assertArrayEquals(DATA, agent.getDecryptInputStream(key, new ByteArrayInputStream(sealed), false).readAllBytes());
    // With a caller key, the offset overload returns a plain stream that is read in full, with no
    // JSONObject and no trimming.
    assertArrayEquals(from(100), agent.getDecryptInputStream(key, new ByteArrayInputStream(sealed), false, 100L).readAllBytes());
    // getEncryptInputStream encrypts as the bytes are read, and its output is decrypted by the
    // two-argument overload.
    byte[] fromInput = agent.getEncryptInputStream(key, new ByteArrayInputStream(DATA)).readAllBytes();
    assertArrayEquals(DATA, agent.getDecryptInputStream(key, new ByteArrayInputStream(fromInput)).readAllBytes());

    byte[] plain = "no header here".getBytes(StandardCharsets.UTF_8);
    // Plain text with no header is refused with AEA02.
    assertEquals("AEA02", assertThrows(EARException.class,
        () -> agent.getDecryptInputStream(key, new ByteArrayInputStream(plain), false)).getErrorCode(), "a file with no IV header");
    // A 16-byte key is refused with AEA01 when opening the encrypting stream.
    assertEquals("AEA01", assertThrows(EARException.class,
        () -> agent.getEncryptOutputStream(Base64.getEncoder().encodeToString(new byte[16]), new ByteArrayOutputStream(), false)).getErrorCode());
  }
}
