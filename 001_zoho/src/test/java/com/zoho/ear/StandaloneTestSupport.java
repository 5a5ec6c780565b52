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
 * dictionary, then a kmsagent.properties that switches standalone mode on with this class as the master key. The
 * other modules' tests use it too (001's test jar), from their own module folders.
 */
public class StandaloneTestSupport implements KMSAgentMasterInterface {

  private static boolean started;
  private static boolean persistence;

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
    initPersistence();
    Path properties = Files.createTempFile("kmsagent", ".properties");
    Files.writeString(properties, "kms.agent.standalone=true\nkms.agent.master.interface.class="
        + StandaloneTestSupport.class.getName() + "\n");
    EARAgentConfiguration.setAgentConfigPath(properties.toString());
    started = true;
  }

  /** Persistence with 001_zoho/server/conf and the tables of its data dictionary. */
  public static synchronized void initPersistence() throws Exception {
    if (persistence) {
      return;
    }
    File conf = new File("server/conf");
    for (String up = "../"; !new File(conf, "database_params.conf").isFile() && up.length() <= 6; up += "../") {
      conf = new File(up + "001_zoho/server/conf");
    }
    PersistenceInitializer.initialize(conf.getPath());
    MetaDataUtil.addDataDictionaryConfiguration(
        DataDictionaryParser.getDataDictionary(new File(conf, "PC/data-dictionary.xml").toURI().toURL()));
    persistence = true;
  }
}
