package com.zoho.ear.keystoreagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.ear.agent.kmsagent.util.KMSAgentMaster;
import com.zoho.ear.agent.kmsagent.util.KMSAgentMasterInterface;
import com.zoho.ear.common.util.EARAgentConfiguration;
import com.zoho.ear.common.util.EARException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** KeyStoreAgent with the standalone (on-premise) KMS agent, key pairs in the local PostgreSQL; and the RSA utility. */
class OnPremiseKeyStoreTest {

  /** The caller's master key, named in kmsagent.properties. */
  public static class MasterKey implements KMSAgentMasterInterface {
    @Override
    public KMSAgentMaster getMasterKey() {
      try {
        byte[] key = MessageDigest.getInstance("SHA-256").digest("key store test".getBytes(StandardCharsets.UTF_8));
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
  void keyStoreJobs() throws Exception {
    KeyStoreManagement keyStore = KeyStoreAgent.getInstance();
    assertTrue(keyStore instanceof OnPremise);
    assertEquals("AKK03", KeyStoreJobs.rsaAndJwt(keyStore));
    KeyStoreJobs.ecAndSsh(keyStore);
    KeyStoreJobs.pgpAndGpg(keyStore);
    assertEquals("AKK20", assertThrows(EARException.class, () -> keyStore.generateSSHRSAKeyPair()).getErrorCode(),
        "standalone SSH keys need a comment");
  }

  @Test
  void standAloneRsaUtility() throws Exception {
    JSONObject pair = StandAloneKeyStoreUtil.RSAGenerateUtil();
    String sealed = StandAloneKeyStoreUtil.RSAEncryptUtil(pair.getString("publickey"), "utility text");
    assertEquals("utility text", StandAloneKeyStoreUtil.RSADecryptUtil(pair.getString("privatekey"), sealed));
    assertEquals("AKS05", assertThrows(EARException.class,
        () -> StandAloneKeyStoreUtil.RSADecryptUtil(pair.getString("privatekey"), KeyStoreJobs.b64("not sealed"))).getErrorCode());
  }
}
