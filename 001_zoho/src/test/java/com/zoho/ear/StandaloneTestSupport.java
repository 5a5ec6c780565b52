package com.zoho.ear;

import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.ear.agent.kmsagent.util.KMSAgentMaster;
import com.zoho.ear.agent.kmsagent.util.KMSAgentMasterInterface;
import com.zoho.ear.common.util.EARAgentConfiguration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Does the host's part for a standalone agent in tests: persistence on the local PostgreSQL with the shipped data
 * dictionary, then a kmsagent.properties that switches standalone mode on with this class as the master key.
 */
public class StandaloneTestSupport implements KMSAgentMasterInterface {

  private static boolean started;

  @Override
  public KMSAgentMaster getMasterKey() {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest("test master key".getBytes(StandardCharsets.UTF_8));
      return new KMSAgentMaster(digest, Arrays.copyOf(digest, 12), null, null);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public static synchronized void start() throws Exception {
    if (started) {
      return;
    }
    File conf = new File("server/conf");
    PersistenceInitializer.initialize(conf.getPath());
    MetaDataUtil.addDataDictionaryConfiguration(
        DataDictionaryParser.getDataDictionary(new File(conf, "PC/data-dictionary.xml").toURI().toURL()));
    Path properties = Files.createTempFile("kmsagent", ".properties");
    Files.writeString(properties, "kms.agent.standalone=true\nkms.agent.master.interface.class="
        + StandaloneTestSupport.class.getName() + "\n");
    EARAgentConfiguration.setAgentConfigPath(properties.toString());
    started = true;
  }
}
