package com.zoho.onprem.fw.pc;

import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.onprem.fw.pc.core.cache.PCCacheFactory;

import java.nio.file.Path;

/**
 * One run of the platform as PlatformStart starts it (server.home and db.url from the system properties), in a JVM of
 * its own: with "put" it puts a value into the persistable caches, with "get" it prints what they hold; then it shuts
 * the platform down.
 */
public final class PersistableCacheRun {

    private PersistableCacheRun() {
    }

    public static void main(String[] args) throws Exception {
        Path conf = Path.of(System.getProperty("server.home"), "conf");
        PersistenceInitializer.initialize(conf.toString());
        MetaDataUtil.addDataDictionaryConfiguration(DataDictionaryParser.getDataDictionary(conf.resolve("PC/data-dictionary.xml").toUri().toURL()));
        PCService service = new PCService();
        service.create(null);
        if ("put".equals(args[0])) {
            PCCacheFactory.getOrCreatePersistableCache("test_restart").put("key", "kept");
            PCCacheFactory.getOrCreateCentralisedPersistableCache("test_restart", Long.class, String.class).put(1L, "kept centrally");
        } else {
            System.out.println("persistable: " + PCCacheFactory.getOrCreatePersistableCache("test_restart").get("key"));
            System.out.println("centralised: " + PCCacheFactory.getOrCreateCentralisedPersistableCache("test_restart", Long.class, String.class).get(1L));
        }
        service.destroy();
        System.exit(0);
    }
}
