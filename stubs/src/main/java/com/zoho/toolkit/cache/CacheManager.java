// Stand-in for the outside toolkit's cache manager (com.zoho.toolkit.cache.CacheManager): caches by name, each made by
// its options. The typed forms (cache and options types as type arguments) are what a manager implements; the forms
// with key and value type arguments only, which callers name as <K, V>, take the name as a CharSequence so that both
// stand side by side, and hand on to the typed forms.
package com.zoho.toolkit.cache;

import java.util.function.Function;

public interface CacheManager {

    static CacheManager newInstance() {
        return new DefaultCacheManager();
    }

    /** The one manager of the process. */
    static CacheManager defaultManager() {
        return DefaultCacheManager.DEFAULT;
    }

    /** The cache of the kind the options make; a name already taken throws IllegalStateException. */
    <K, V, C extends Cache<K, V>, CC extends CacheBaseOptions<K, V, CC>> C createCache(String cacheName, CC options);

    /** The cache of the name, made with the options the function gives when there is none. */
    <K, V, C extends Cache<K, V>, CC extends CacheBaseOptions<K, V, CC>> C getOrCreateCache(String cacheName, Function<String, CC> options);

    @SuppressWarnings({"unchecked", "rawtypes"})
    default <K, V> Cache<K, V> createCache(CharSequence cacheName, CacheBaseOptions<K, V, ?> options) {
        return (Cache<K, V>) createCache(cacheName.toString(), (CacheBaseOptions) options);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    default <K, V> Cache<K, V> getOrCreateCache(CharSequence cacheName, Function<String, ? extends CacheBaseOptions<K, V, ?>> options) {
        return (Cache<K, V>) getOrCreateCache(cacheName.toString(), (Function) options);
    }

    void closeCache(String cacheName);

    void destroyCache(String cacheName);

    void close();
}
