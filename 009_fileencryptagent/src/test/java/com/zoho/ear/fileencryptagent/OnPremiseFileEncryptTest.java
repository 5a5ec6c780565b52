/*
 * Runs the FileEncryptAgent round trips by file id against the on-premise agent, passing null
 * wherever a refresh token is taken. StandaloneTestSupport.start runs once before the test, and
 * after that getInstance must yield OnPremise. The test then checks offset reads, a header split
 * across reads, non-ASCII ids, a file id that does not match the header, and a refused caller-key
 * call.
 */
package com.zoho.ear.fileencryptagent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.zoho.ear.fileencryptagent.TestStreams.DATA;
import static com.zoho.ear.fileencryptagent.TestStreams.from;
import static com.zoho.ear.fileencryptagent.TestStreams.seal;
import static com.zoho.ear.fileencryptagent.TestStreams.trimmed;

import com.zoho.ear.StandaloneTestSupport;
import com.zoho.ear.common.util.EARException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** FileEncryptAgent with the standalone (on-premise) KMS agent, keys in the local PostgreSQL. */
class OnPremiseFileEncryptTest {

  @BeforeAll
  static void host() throws Exception {
    StandaloneTestSupport.start();
  }

  @Test
  void encryptAndDecryptByFileId() throws Exception {
    FileEncryptAgent agent = FileEncryptAgent.getInstance();
    assertTrue(agent instanceof OnPremise);
    String fileId = "report-" + UUID.randomUUID();
    byte[] sealed = seal(out -> agent.getEncryptOutputStream(fileId, out, false, null));
    assertArrayEquals(DATA, agent.getDecryptInputStream(fileId, new ByteArrayInputStream(sealed), false, null).readAllBytes());
    // SequenceInputStream never returns bytes from both parts in one read, so the first read
    // yields only 4 bytes. Decryption passes only if the header reader keeps reading until the
    // header is complete.
    InputStream inParts = new SequenceInputStream(new ByteArrayInputStream(sealed, 0, 4), new ByteArrayInputStream(sealed, 4, sealed.length - 4));
    assertArrayEquals(DATA, agent.getDecryptInputStream(fileId, inParts, false, null).readAllBytes(), "a header read in short parts");
    // This id contains a non-ASCII character, so its encoded length differs from its character
    // count.
    String accented = "relevé-" + UUID.randomUUID();
    byte[] sealedAccented = seal(out -> agent.getEncryptOutputStream(accented, out, false, null));
    assertArrayEquals(DATA, agent.getDecryptInputStream(accented, new ByteArrayInputStream(sealedAccented), false, null).readAllBytes(),
        "a file id of non-ASCII characters");
    byte[] zipped = seal(out -> agent.getEncryptOutputStream(fileId, out, true, null));
    assertArrayEquals(DATA, agent.getDecryptInputStream(fileId, new ByteArrayInputStream(zipped), true, null).readAllBytes());
    // Here the input-stream form encrypts, and the output-stream reader decrypts the result.
    byte[] fromInput = agent.getEncryptInputStream(fileId, new ByteArrayInputStream(DATA), null).readAllBytes();
    assertArrayEquals(DATA, agent.getDecryptInputStream(fileId, new ByteArrayInputStream(fromInput), false, null).readAllBytes());

    // Offset 777 leaves 1440 − 777 = 663 bytes of DATA, which is compared after trimmed drops the
    // tag when dotrim is set.
    JSONObject range = agent.getDecryptInputStream(fileId, new ByteArrayInputStream(sealed), false, 777L, null);
    assertArrayEquals(from(777), trimmed(range));

    // Decrypting under a different file id than the one written into the header fails with AFE03.
    assertEquals("AFE03", assertThrows(EARException.class,
        () -> agent.getDecryptInputStream("other-" + fileId, new ByteArrayInputStream(sealed), false, null)).getErrorCode(),
        "the file id in the header is checked");
    // A well-formed 32-byte Base64 key is still refused here with AKA13.
    String key = Base64.getEncoder().encodeToString(new byte[32]);
    assertEquals("AKA13", assertThrows(EARException.class,
        () -> agent.getEncryptOutputStream(key, new ByteArrayOutputStream(), false)).getErrorCode(), "caller keys are a cloud API");
  }
}
