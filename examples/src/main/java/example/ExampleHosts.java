package example;

import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.ear.common.util.EARAgentConfiguration;

import java.io.File;

import kmsserver.KmsServer;

/**
 * The host's part for the examples, in one of the two modes (they can't share a JVM): the
 * standalone KMS agent on the local PostgreSQL, or cloud mode against the key-server stand-in started in this JVM.
 */
final class ExampleHosts {

    /** Persistence with 001_zoho/server/conf and its tables, then examples/kmsagent.properties (standalone on). */
    static void standalone() throws Exception {
        persistence();
        EARAgentConfiguration.setAgentConfigPath("examples/kmsagent.properties");
    }

    /** Persistence with 001_zoho/server/conf and the tables of its data dictionary. */
    static void persistence() throws Exception {
        File conf = new File("001_zoho/server/conf");
        PersistenceInitializer.initialize(conf.getPath());
        MetaDataUtil.addDataDictionaryConfiguration(DataDictionaryParser.getDataDictionary(new File(conf, "PC/data-dictionary.xml").toURI().toURL()));
    }

    /** The key-server stand-in on a free port of 127.0.0.1, with the agent's settings pointed at it. */
    static KmsServer cloud() throws Exception {
        KmsServer kms = KmsServer.start(0);
        kms.settings().forEach((key, value) -> System.setProperty((String) key, (String) value));
        return kms;
    }
}
