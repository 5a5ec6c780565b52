// Stand-in for the outside persistence framework's BeanUtil: looks up the beans the host
// registered at start-up (PersistenceInitializer registers the Persistence beans).
package com.adventnet.mfw.bean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BeanUtil {

    private static final Map<String, Object> BEANS = new ConcurrentHashMap<>();

    private BeanUtil() {
    }

    public static void register(String name, Object bean) {
        BEANS.put(name, bean);
    }

    /** Throws IllegalStateException when no bean of that name was registered. */
    public static Object lookup(String name) {
        Object bean = BEANS.get(name);
        if (bean == null) {
            throw new IllegalStateException("No bean " + name + " registered; call PersistenceInitializer.initialize first");
        }
        return bean;
    }

    /** A Persistence bean gives the store of that space (Persistence.forSpace); other beans are shared. */
    public static Object lookup(String name, String spaceId) {
        Object bean = lookup(name);
        return bean instanceof com.adventnet.persistence.Persistence
            ? ((com.adventnet.persistence.Persistence) bean).forSpace(spaceId) : bean;
    }
}
