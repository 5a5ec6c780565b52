package example;

import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.onprem.fw.pc.PCService;
import com.zoho.onprem.fw.pc.common.globalconfig.PCDBSysConfig;
import com.zoho.onprem.fw.pc.core.cache.PCCache;
import com.zoho.onprem.fw.pc.core.cache.PCCacheFactory;

import java.nio.file.Path;
import java.util.concurrent.Callable;

/**
 * App node 3's run for PlatformElectionTest, in a JVM of its own: the platform started (server.home from the system
 * property), a value put into a centralised cache and read back; then the leader's process (its id the argument)
 * stopped, a read, the fallback allowed for this node, a read and a put. Each outcome is printed.
 */
public final class FailSafeCacheRun {

    private FailSafeCacheRun() {
    }

    public static void main(String[] args) throws Exception {
        Path conf = Path.of(System.getProperty("server.home"), "conf");
        PersistenceInitializer.initialize(conf.toString());
        MetaDataUtil.addDataDictionaryConfiguration(DataDictionaryParser.getDataDictionary(conf.resolve("PC/data-dictionary.xml").toUri().toURL()));
        new PCService().create(null);
        PCCache<Long, String> cache = PCCacheFactory.getOrCreateCentralisedPersistableCache("shared", Long.class, String.class);
        cache.put(1L, "kept on the leader");
        show("read back", () -> cache.get(1L));
        ProcessHandle.of(Long.parseLong(args[0])).ifPresent(leader -> {
            leader.destroy();
            leader.onExit().join();
        });
        show("read", () -> cache.get(1L));
        PCDBSysConfig.getINSTANCE().setSystemConfigValue("pc.remote.cache.allowed.for.node.id.3", "true", "fallback");
        show("read", () -> cache.get(1L));
        show("put", () -> {
            cache.put(2L, "x");
            return "done";
        });
        System.exit(0);
    }

    private static void show(String what, Callable<Object> call) {
        try {
            System.out.println(what + ": " + call.call());
        } catch (Exception e) {
            System.out.println(what + ": " + e);
        }
    }
}
