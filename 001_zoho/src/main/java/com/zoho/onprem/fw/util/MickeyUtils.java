/*
 * Initializes the persistence layer from the conf directory under the server.home system property,
 * then registers the data dictionary read from conf/PC/data-dictionary.xml. Any failure is logged
 * and rethrown as a RuntimeException.
 */
package com.zoho.onprem.fw.util;

import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.PersistenceInitializer;

import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MickeyUtils {
	
	/**
	 * Resolved once at class load; if server.home is unset, Paths.get receives null and class
	 * initialization fails.
	 */
	private static final Path SERVER_HOME = Paths.get(System.getProperty("server.home"));

    public static void initializeMickey(Logger logger) {
        try {
            PersistenceInitializer.initialize(SERVER_HOME.resolve("conf").toString());
            URL url = new URL("file:"+SERVER_HOME.resolve("conf").resolve("PC").resolve("data-dictionary.xml"));
            MetaDataUtil.addDataDictionaryConfiguration(DataDictionaryParser.getDataDictionary(url));
        } catch (Exception e) {
            logger.log(Level.INFO, "[PC] [FAILOVER] Error initializing persistence layer", e);
            throw new RuntimeException(e);
        }
    }
}
