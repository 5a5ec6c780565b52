package com.zoho.ear.fileencryptagent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.zoho.ear.fileencryptagent.TestStreams.DATA;
import static com.zoho.ear.fileencryptagent.TestStreams.from;
import static com.zoho.ear.fileencryptagent.TestStreams.seal;
import static com.zoho.ear.fileencryptagent.TestStreams.trimmed;

import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.ear.agent.kmsagent.util.KMSAgentMaster;
import com.zoho.ear.agent.kmsagent.util.KMSAgentMasterInterface;
import com.zoho.ear.common.util.EARAgentConfiguration;
import com.zoho.ear.common.util.EARException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** FileEncryptAgent with the standalone (on-premise) KMS agent, keys in the local PostgreSQL. */
class OnPremiseFileEncryptTest {

  /** The caller's master key, named in kmsagent.properties. */
  public static class MasterKey implements KMSAgentMasterInterface {
    @Override
    public KMSAgentMaster getMasterKey() {
      try {
        byte[] key = MessageDigest.getInstance("SHA-256").digest("file agent test".getBytes(StandardCharsets.UTF_8));
        return new KMSAgentMaster(key, Arrays.copyOf(key, 12), null, null);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }

  @BeforeAll
  static void host() throws Exception {
    File conf = new File("../001_zoho/server/conf");
    PersistenceInitializer.initialize(conf.getPath());
    MetaDataUtil.addDataDictionaryConfiguration(DataDictionaryParser.getDataDictionary(new File(conf, "PC/data-dictionary.xml").toURI().toURL()));
    Path properties = Files.createTempFile("kmsagent", ".properties");
    Files.writeString(properties, "kms.agent.standalone=true\nkms.agent.master.interface.class=" + MasterKey.class.getName() + "\n");
    EARAgentConfiguration.setAgentConfigPath(properties.toString());
  }

  @Test
  void encryptAndDecryptByFileId() throws Exception {
    FileEncryptAgent agent = FileEncryptAgent.getInstance();
    assertTrue(agent instanceof OnPremise);
    String fileId = "report-" + UUID.randomUUID();
    byte[] sealed = seal(out -> agent.getEncryptOutputStream(fileId, out, false, null));
    assertArrayEquals(DATA, agent.getDecryptInputStream(fileId, new ByteArrayInputStream(sealed), false, null).readAllBytes());
    byte[] zipped = seal(out -> agent.getEncryptOutputStream(fileId, out, true, null));
    assertArrayEquals(DATA, agent.getDecryptInputStream(fileId, new ByteArrayInputStream(zipped), true, null).readAllBytes());
    byte[] fromInput = agent.getEncryptInputStream(fileId, new ByteArrayInputStream(DATA), null).readAllBytes();
    assertArrayEquals(DATA, agent.getDecryptInputStream(fileId, new ByteArrayInputStream(fromInput), false, null).readAllBytes());

    JSONObject range = agent.getDecryptInputStream(fileId, new ByteArrayInputStream(sealed), false, 777L, null);
    assertArrayEquals(from(777), trimmed(range));

    assertEquals("AFE03", assertThrows(EARException.class,
        () -> agent.getDecryptInputStream("other-" + fileId, new ByteArrayInputStream(sealed), false, null)).getErrorCode(),
        "the file id in the header is checked");
    String key = Base64.getEncoder().encodeToString(new byte[32]);
    assertEquals("AKA13", assertThrows(EARException.class,
        () -> agent.getEncryptOutputStream(key, new ByteArrayOutputStream(), false)).getErrorCode(), "caller keys are a cloud API");
  }
}
