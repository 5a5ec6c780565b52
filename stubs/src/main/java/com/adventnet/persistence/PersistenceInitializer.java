// Stand-in for the outside persistence framework's PersistenceInitializer: the host's start-up
// that opens the database and registers the Persistence bean.
package com.adventnet.persistence;

import com.adventnet.mfw.bean.BeanUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * initialize(confDir) reads confDir/database_params.conf (java Properties: url, username,
 * password, and optionally maxsize, the most pooled connections, 10 by default); the system
 * property db.url, when set, replaces the url. It registers one Persistence under the bean names
 * "Persistence", "PersistenceLite" and "Persistence-NT". A lookup with a spaceId returns the store
 * of that space: a schema of its own in the same database.
 */
public final class PersistenceInitializer {

    private static final String[] BEAN_NAMES = {"Persistence", "PersistenceLite", "Persistence-NT"};

    private static Persistence persistence;

    private PersistenceInitializer() {
    }

    public static synchronized void initialize(String confDir) throws IOException, DataAccessException {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get(confDir, "database_params.conf"))) {
            props.load(in);
        }
        String url = System.getProperty("db.url", props.getProperty("url"));
        if (url == null || url.isBlank()) {
            throw new DataAccessException("No url in " + Paths.get(confDir, "database_params.conf"));
        }
        Persistence created = new Persistence(url.trim(), props.getProperty("username"), props.getProperty("password"),
            Integer.parseInt(props.getProperty("maxsize", "10").trim()));
        try {
            created.execute(c -> null);
        } catch (DataAccessException e) {
            created.close();
            throw e;
        }
        if (persistence != null) {
            persistence.close();
        }
        persistence = created;
        for (String name : BEAN_NAMES) {
            BeanUtil.register(name, created);
        }
    }
}
